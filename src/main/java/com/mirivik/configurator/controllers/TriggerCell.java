/*
 * Shows each Trigger in a list row by building a fresh TriggerCellController through the Guice
 * factory and displaying its box. The old controller is destructed first, so its listeners leave
 * the previous trigger before the cell is reused.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.Trigger;

import javafx.application.Platform;
import javafx.scene.control.ListCell;

public class TriggerCell extends ListCell<Trigger> {
    TriggerCellController controller;

    TriggerCell() {
        super();
    }

    @Override
    public void updateItem(Trigger item, boolean empty) {
        super.updateItem(item, empty);
        Platform.runLater(() -> {
            if (controller != null) {
                controller.destruct();
            }
            if (item != null) {
                controller = Main.getInjectorStatic().getInstance(TriggerCellControllerFactory.class).create(item);
                setGraphic(controller.getBox());
            } else {
                setGraphic(null);
            }
        });
    }
}
