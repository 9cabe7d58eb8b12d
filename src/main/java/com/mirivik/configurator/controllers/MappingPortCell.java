/*
 * List cell that shows one output port through a controller obtained from the injector's factory.
 * The controller is reused across updates by pointing it at each new port. The graphic swap is
 * posted to the FX thread after each update.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.OutputPort;

import javafx.application.Platform;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

public class MappingPortCell extends ListCell<OutputPort> {

    MappingPortCellController controller;

    MappingPortCell(ListView<?> listView) {
        // Each cell's preferred height follows the list height minus 20, so a single port nearly
        // fills the visible list.
        this.prefHeightProperty().bind(listView.heightProperty().subtract(20));
    }

    @Override
    public void updateItem(OutputPort outputPort, boolean empty) {
        super.updateItem(outputPort, empty);
        if (outputPort != null) {
            // The controller is created once per cell; later items only call changeOutputPort on
            // it.
            if (controller == null) {
                controller = Main.getInjectorStatic().getInstance(MappingPortCellControllerFactory.class).create(outputPort);
            }
            controller.changeOutputPort(outputPort);
            Platform.runLater(() -> setGraphic(controller.getBox()));
        } else {
            // When the cell becomes empty, its controller is destroyed and the graphic is cleared.
            if (controller != null) {
                controller.destroy();
            }
            Platform.runLater(() -> setGraphic(null));
        }
    }
}
