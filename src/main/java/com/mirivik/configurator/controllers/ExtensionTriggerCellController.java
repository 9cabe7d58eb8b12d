/*
 * Drives one trigger row: a parameter combo box and a command combo box kept in step with an
 * ExtensionTrigger, plus a delete button. The constructor loads the row's FXML with this object as
 * controller, so initialize runs inside the constructor and wires listeners in both directions. An
 * edit in a combo box deregisters the old command and parameter pair from the selected interface
 * and registers the new one. destruct must be called when the row is dropped.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mirivik.configurator.manima.ExtensionTrigger;
import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ExtensionTriggerCellController implements Initializable {
    @FXML
    private VBox vBox;

    @FXML
    private ComboBox<String> triggerSelector;

    @FXML
    private ComboBox<String> commandSelector;

    @FXML
    private HBox deleteButton;

    ManimaExtension extension;
    ExtensionTrigger trigger;
    ScheduledExecutorService executor;
    ChangeListener<String> commandListener;
    ChangeListener<String> triggerListener;

    ChangeListener<String> commandSelectorListener;
    ChangeListener<String> triggerSelectorListener;

    private SelectedInterfaceService selectedInterfaceService;

    @Inject
    public ExtensionTriggerCellController(
            SelectedInterfaceService selectedInterfaceService,
            @Assisted ExtensionTrigger trigger,
            @Assisted ManimaExtension extension) {
        // Assigned before load because initialize, called during load, reads trigger and
        // extension.
        this.extension = extension;
        this.trigger = trigger;
        this.selectedInterfaceService = selectedInterfaceService;
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/fxml/ExtensionTrigger_Cell.fxml"));
        fxmlLoader.setController(this);
        executor = Executors.newSingleThreadScheduledExecutor();
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Command choices come from the selected interface; with none selected, the box holds only
        // the trigger's current command.
        commandSelector.setValue(trigger.command.get());
        if (selectedInterfaceService.getSelectedInterface() != null)
            commandSelector.setItems(selectedInterfaceService.getSelectedInterface().commandList);
        // Model-to-box updates are posted with runLater, so the box changes on the FX thread.
        commandListener = (observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                commandSelector.setValue(newValue);
            });
        };
        trigger.command.addListener(commandListener);

        commandSelectorListener = (observable, oldValue, newValue) -> {
            // Only a choice that differs from the model starts a change, so the echo from the
            // model listener does not register the same pair again. Example: model command X, user
            // picks Y, and the pair (X, p) is replaced by (Y, p) with the parameter unchanged.
            if (newValue != null && !newValue.equals(trigger.command.get())) {
                changeTrigger(trigger.parameterName.get(), trigger.parameterName.get(), oldValue, newValue);
            }
        };
        commandSelector.valueProperty().addListener(commandSelectorListener);

        triggerSelector.setValue(trigger.parameterName.get());
        // Parameter choices come from the extension's own interface, not from the selected one.
        if (extension != null && extension.manimaInterface != null)
            triggerSelector.setItems(extension.manimaInterface.extensionTriggerParameters);
        triggerListener = (observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                triggerSelector.setValue(newValue);
            });
        };
        trigger.parameterName.addListener(triggerListener);

        triggerSelectorListener = (observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.equals(trigger.parameterName.get())) {
                // Here the command stays and only the parameter moves from oldValue to newValue.
                changeTrigger(oldValue, newValue, trigger.command.get(), trigger.command.get());
            }
        };
        triggerSelector.valueProperty().addListener(triggerSelectorListener);

        deleteButton.setOnMouseClicked(e -> deleteClicked(e));
    }

    /**
     * Does nothing without a selected interface; ExtensionTrigger takes the command first and the
     * parameter name second.
     */
    private void changeTrigger(String oldParameterName, String newParametername, String oldCommand, String newCommand) {
        if (selectedInterfaceService
                        .getSelectedInterface()
                != null) {
            selectedInterfaceService.getSelectedInterface()
                    .deRegisterExtensionTrigger(extension, new ExtensionTrigger(oldCommand, oldParameterName));
            selectedInterfaceService
                    .getSelectedInterface()
                    .registerExtensionTrigger(extension, new ExtensionTrigger(newCommand, newParametername));
        }
    }

    public VBox getBox() {
        return vBox;
    }

    /**
     * Removes the four listeners added in initialize and detaches the shared item lists, so a
     * discarded row stops reacting to model and list changes.
     */
    public void destruct() {
        trigger.command.removeListener(commandListener);
        trigger.parameterName.removeListener(triggerListener);
        commandSelector.valueProperty().removeListener(commandSelectorListener);
        triggerSelector.valueProperty().removeListener(triggerSelectorListener);

        commandSelector.setItems(null);
        triggerSelector.setItems(null);
    }

    /**
     * Asks the selected interface to deregister this trigger; with no interface selected, nothing
     * happens.
     */
    public void deleteClicked(MouseEvent e) {
        if (selectedInterfaceService
                        .getSelectedInterface()
                != null)
            selectedInterfaceService.getSelectedInterface().deRegisterExtensionTrigger(extension, trigger);
    }
}
