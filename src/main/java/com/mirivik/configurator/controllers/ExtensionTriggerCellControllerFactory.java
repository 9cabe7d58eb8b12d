/*
 * Assisted-injection factory that Guice implements to build a cell controller for one trigger and
 * extension.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.ExtensionTrigger;
import com.mirivik.configurator.manima.ManimaExtension;

public interface ExtensionTriggerCellControllerFactory {
    ExtensionTriggerCellController create(ExtensionTrigger trigger, ManimaExtension extension);
}
