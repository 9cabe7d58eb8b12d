/*
 * Creates one ParameterTabController for each parameter category tab.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.ManimaParameterCategory;

public interface ParameterTabControllerFactory {
    ParameterTabController create(ManimaParameterCategory category);
}
