package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.Trigger;

/**
 * Factory to create a TriggerCellController using Guice injection
 */
public interface TriggerCellControllerFactory {
    TriggerCellController create(Trigger trigger);
}
