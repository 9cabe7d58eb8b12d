/*
 * Shows each DmxPort through its own DMXPortCellController, built by a Guice-provided factory, and
 * destroys the previous controller whenever the cell is reused.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.DmxPort;

import javafx.application.Platform;
import javafx.scene.control.ListCell;

public class DMXPortCell extends ListCell<DmxPort> {

    DMXPortCellController controller;

    @Override
    public void updateItem(DmxPort dmxPort, boolean empty) {

        super.updateItem(dmxPort, empty);
        if (controller != null){
            controller.destroy();
        }
        if (dmxPort != null) {
            DMXPortCellControllerFactory factory = Main.getInjectorStatic().getInstance(DMXPortCellControllerFactory.class);
            controller = factory.create(dmxPort);
            // The graphic is set later on the JavaFX thread, after the new controller has been
            // built.
            Platform.runLater(() -> setGraphic(controller.getBox()));
        } else {
            Platform.runLater(() -> setGraphic(null));
        }
    }
}
