/*
 * Renders one extension trigger in a list by building an ExtensionTriggerCellController for it and
 * showing that controller's box as the cell graphic.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ExtensionTrigger;
import com.mirivik.configurator.manima.ManimaExtension;

import javafx.application.Platform;
import javafx.scene.control.ListCell;

public class ExtensionTriggerCell extends ListCell<ExtensionTrigger> {
    Maincontroller main;
    ManimaExtension extension;
    ExtensionTriggerCellController controller;

    ExtensionTriggerCell(Maincontroller main, ManimaExtension extension) {
        this.main = main;
        this.extension = extension;
    }

    @Override
    public void updateItem(ExtensionTrigger trigger, boolean empty) {
        super.updateItem(trigger, empty);
        // The swap runs later on the FX thread; any previous controller is destructed first so its
        // listeners stop updating a box this cell no longer shows, and empty cells get no graphic.
        Platform.runLater(
                () -> {
                    if (controller != null) controller.destruct();
                    if (trigger != null) {
                        controller = Main.getInjectorStatic()
                                .getInstance(ExtensionTriggerCellControllerFactory.class)
                                .create(trigger, extension);
                        setGraphic(controller.getBox());
                    } else setGraphic(null);
                });
    }
}
