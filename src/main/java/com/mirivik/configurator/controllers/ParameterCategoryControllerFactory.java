/*
 * Builds a ParameterCategoryController for one tab, supplying its assisted constructor argument.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.ManimaParameterTab;

public interface ParameterCategoryControllerFactory {
    ParameterCategoryController create(ManimaParameterTab parameterTab);
}
