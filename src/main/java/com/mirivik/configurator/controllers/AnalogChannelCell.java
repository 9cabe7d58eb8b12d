/*
 * A list cell that builds, on each update, a port label and a mode combo box for one analog
 * channel; choosing a different mode updates the channel and sends it to the interface selected at
 * that moment.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.AnalogChannel;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.SelectedInterfaceService;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

// One analog channel: its number and its mode (0 - 10V or 4 - 20mA), sent to the interface when changed
public class AnalogChannelCell extends ListCell<AnalogChannel> {

    AnalogChannelCell() {
        super();
    }

    @Override
    public void updateItem(AnalogChannel item, boolean empty) {
        super.updateItem(item, empty);
        // A reused cell that turns empty drops its old graphic.
        if (empty || item == null) {
            setGraphic(null);
            return;
        }
        // Ids count from 0, so id 0 shows as Port 1.
        Label label = new Label("Port " + (item.id + 1));
        label.setMinWidth(60);
        ComboBox<AnalogChannel.AnalogChannelMode> modeSelector = new ComboBox<>(FXCollections.observableArrayList(AnalogChannel.AnalogChannelMode.values()));
        // The value is set before the handler is attached, so showing the current mode sends
        // nothing.
        modeSelector.setValue(AnalogChannel.AnalogChannelMode.getEnum(item.modeString.get()));
        modeSelector.setOnAction(event -> {
            AnalogChannel.AnalogChannelMode mode = modeSelector.getValue();
            ManimaInterface selectedInterface = Main.getInjectorStatic().getInstance(SelectedInterfaceService.class).getSelectedInterface();
            if (selectedInterface != null && !mode.toString().equals(item.modeString.get())) {
                item.setMode(mode);
                // The mode goes out as its position in the enum, so the order of the constants is
                // the value sent.
                selectedInterface.setANAPortSettings(item.id, mode.ordinal());
            }
        });
        HBox box = new HBox(10, label, modeSelector);
        box.setAlignment(Pos.CENTER_LEFT);
        setGraphic(box);
    }
}
