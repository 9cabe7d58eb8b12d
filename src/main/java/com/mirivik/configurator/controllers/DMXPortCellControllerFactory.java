/*
 * Creates a DMXPortCellController for one port, which fills its @Assisted parameter.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.DmxPort;

public interface DMXPortCellControllerFactory {

    DMXPortCellController create(DmxPort dmxPort);

}
