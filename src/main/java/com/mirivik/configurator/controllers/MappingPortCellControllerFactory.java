/*
 * Assisted-injection factory; its OutputPort argument fills the constructor's @Assisted parameter.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.OutputPort;

public interface MappingPortCellControllerFactory {
	MappingPortCellController create(OutputPort outputPort);
}
