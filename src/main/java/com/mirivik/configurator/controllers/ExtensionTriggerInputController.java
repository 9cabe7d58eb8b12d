/*
 * Shows the triggers of the selected extension and adds new ones. setSelectedExtension binds the
 * list to that extension's triggers and enables the add button. deviceChanged stores the new
 * interface and resets the selection. The add button registers the first command and parameter
 * pair the extension does not use yet.
 */
package com.mirivik.configurator.controllers;

import com.jfoenix.controls.JFXButton;
import com.mirivik.configurator.manima.ExtensionTrigger;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.manima.ManimaInterface;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

public class ExtensionTriggerInputController extends PageController {

    @FXML
    private ListView<ExtensionTrigger> triggerList;

    @FXML
    private JFXButton addChannelButton;

    ScheduledExecutorService executor;

    ManimaExtension selectedManimaExtension;

    ManimaInterface manimaInterface;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        executor = Executors.newSingleThreadScheduledExecutor();

        triggerList.setPlaceholder(new Label("No extension selected"));
        // Adding stays disabled until an extension is selected, since findFirstAvailableTrigger
        // needs one.
        addChannelButton.setDisable(true);
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return options.extensions;
    }

    @Override
    void showPage() {}

    @Override
    void hidePage(String message) {}

    @Override
    void enablePage() {}

    @Override
    void disablePage(String message) {}

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {
        if (newInterface != null) {
            triggerList.setCellFactory(listView -> new ExtensionTriggerCell(main, selectedManimaExtension));
        }
        manimaInterface = newInterface;
        // The old selection belongs to the previous device, so it is cleared whenever the device
        // changes.
        setSelectedExtension(null);
    }

    private ExtensionTrigger findFirstAvailableTrigger() {
        // Commands form the outer loop, so every parameter is tried with the first command before
        // the next one. Example: commands [A, B], parameters [p, q], existing (A, p): returns (A,
        // q). Returns null when every pair is used or either list is empty.
        for (String o : this.manimaInterface.commandList) {
            for (String s : this.selectedManimaExtension.manimaInterface.extensionTriggerParameters) {
                FilteredList<ExtensionTrigger> list = this.selectedManimaExtension.Extensiontriggers.filtered(
                        extensionTrigger -> extensionTrigger.parameterName.get().equals(s)
                                && extensionTrigger.command.get().equals(o));
                if (list.size() == 0) {
                    return new ExtensionTrigger(o, s);
                }
            }
        }
        return null;
    }

    public void addChannelButtonPressed() {
        ExtensionTrigger trigger = findFirstAvailableTrigger();
        if (trigger != null) {
            manimaInterface.registerExtensionTrigger(selectedManimaExtension, trigger);
        } else {
            Platform.runLater(() ->
                    Maincontroller.setAlertDialog(Alert.AlertType.WARNING, "All possible triggers have been set"));
        }
    }

    public void setSelectedExtension(ManimaExtension selectedExtension) {
        // The view updates run later on the FX thread, while the field below is set at once.
        Platform.runLater(() -> {
            if (selectedExtension == null) {
                triggerList.setItems(FXCollections.observableArrayList());
                triggerList.setPlaceholder(new Label("No extension selected"));
                addChannelButton.setDisable(true);
            } else {
                triggerList.setPlaceholder(new Label("No existing triggers"));
                addChannelButton.setDisable(false);
                triggerList.setItems(selectedExtension.Extensiontriggers);
                // Also asks the interface for this extension's triggers and the extension's
                // interface for its parameter list.
                manimaInterface.getExtensionTriggers(selectedExtension);
                if (selectedExtension.manimaInterface != null)
                    selectedExtension.manimaInterface.getParameterList(null, true);
            }
        });

        selectedManimaExtension = selectedExtension;

        // A fresh factory makes the list build new cells, each handed the extension just stored.
        triggerList.setCellFactory(listView -> new ExtensionTriggerCell(main, selectedManimaExtension));
    }
}
