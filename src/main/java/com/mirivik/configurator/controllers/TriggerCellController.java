/*
 * Links one trigger's channel and command to a text field and a combo box, in both directions. The
 * constructor loads the FXML with this object as controller, so the loader calls initialize, which
 * adds four listeners. Changes to the trigger's properties are pushed into the controls on the FX
 * thread. User edits re-register the trigger on the selected interface: the old (command,
 * executor, channel) entry is removed and the new one is registered. Channel edits are debounced
 * by 500 ms on a per-controller single-thread scheduler. Call destruct before dropping the
 * controller, to detach the listeners and stop the scheduler.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mirivik.configurator.manima.Trigger;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class TriggerCellController implements Initializable {
    @FXML
    private VBox vBox;
    @FXML
    private TextField channelField;
    @FXML
    private ComboBox<String> commandSelector;
    @FXML
    private HBox deleteButton;

    @Inject
    private SelectedInterfaceService selectedInterfaceService;
    Trigger trigger;

    /**
     * One scheduler per controller; it runs only the debounced channel changes, so those calls
     * happen off the FX thread.
     */
    ScheduledExecutorService executor;
    ScheduledFuture<?> scheduledTask;
    ChangeListener<Number> channelListener;
    ChangeListener<String> commandListener;
    ChangeListener<String> channelFieldListener;
    ChangeListener<String> commandSelectorListener;


    @Inject
    public TriggerCellController(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService,
                                 @Assisted Trigger trigger) {
        this.trigger = trigger;
        this.selectedInterfaceService = selectedInterfaceService;
        executor = Executors.newSingleThreadScheduledExecutor();
        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/Trigger_Cell.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The trigger stores a 0-based channel but the field shows it 1-based; channel 0 is shown
        // as "1".
        channelField.setText(Integer.toString(trigger.channel.get() + 1));

        commandSelector.setValue(trigger.name.get());
        if (selectedInterfaceService.getSelectedInterface() != null) {
            // With no interface selected, the combo box gets no items but still shows the
            // trigger's current name.
            commandSelector.setItems(selectedInterfaceService.getSelectedInterface().commandList);
        }

        commandListener = (observable, oldValue, newValue)
                -> Platform.runLater(() -> {
            commandSelector.setValue(newValue);
        });
        trigger.name.addListener(commandListener);

        commandSelectorListener = (observable1, oldValue1, newValue1) -> {
            // Skipping a value equal to the trigger's name stops the echo: when commandListener
            // copies a model change into the box, this listener fires but does not re-register.
            if (newValue1 != null  && !newValue1.equals(trigger.name.get())) {
                // Only the command changes, so the current channel is passed as both old and new,
                // and the previous box value names the entry to remove.
                changeTrigger(trigger.channel.get(), trigger.channel.get(), oldValue1, newValue1);
            }
        };
        commandSelector.valueProperty().addListener(commandSelectorListener);

        channelListener = (observable, oldValue, newValue)
                -> Platform.runLater(() -> channelField.setText(("" + (newValue.intValue() + 1))));
        trigger.channel.addListener(channelListener);

        channelFieldListener = (observable, oldValue, newValue) -> {
            // Text that already matches the model, such as text just written by channelListener,
            // is ignored, so model updates do not schedule a change.
            if (!newValue.equals(Integer.toString(trigger.channel.get() + 1))) {
                if (scheduledTask != null) {
                    // A pending edit is dropped without interrupting one already running, so only
                    // the last edit in a 500 ms burst applies; typing "1" then "12" quickly moves
                    // the trigger to channel 11 only.
                    scheduledTask.cancel(false);
                }
                Runnable task = () -> {
                    try {
                        // The old channel is read when the task runs, not when it is scheduled.
                        // Text such as "" or "a" throws here and leaves the trigger unchanged.
                        changeTrigger(trigger.channel.get(), new Integer(newValue) - 1, trigger.name.get(),
                                trigger.name.get());
                    } catch (NumberFormatException e) {

                    }
                };
                scheduledTask = executor.schedule(task, 500, TimeUnit.MILLISECONDS);
            }
        };
        channelField.textProperty().addListener(channelFieldListener);
        deleteButton.setOnMouseClicked( e -> deleteClicked(e));
    }

    /**
     * Does nothing when no interface is selected; otherwise the old registration is removed before
     * the new one is added, keyed by command, executor and channel.
     */
    private void changeTrigger(int oldChannel, int newChannel, String oldCommand, String newCommand) {
        if (selectedInterfaceService.getSelectedInterface() != null) {
            selectedInterfaceService.getSelectedInterface().removeTrigger(oldCommand,
                    trigger.executor.get(), oldChannel);
            selectedInterfaceService.getSelectedInterface().registerTrigger(newCommand,
                    trigger.executor.get(), newChannel);
            selectedInterfaceService.getSelectedInterface().getTriggers();
        }

    }

    public VBox getBox() {
        return vBox;
    }

    /**
     * Detaches the same listener instances added in initialize, so the trigger and its controls
     * stop updating this controller once the cell moves on.
     */
    public void destruct() {
        trigger.channel.removeListener(channelListener);
        trigger.name.removeListener(commandListener);
        channelField.textProperty().removeListener(channelFieldListener);
        commandSelector.valueProperty().removeListener(commandSelectorListener);

        // Unhooks the combo box from the interface's shared command list.
        commandSelector.setItems(null);
        executor.shutdown(); // a channel change still pending is sent first
    }

    /*Triggered when delete button is clicked. */
    public void deleteClicked(MouseEvent e) {
        // Removes the trigger using its current name, executor and channel; the cell is not
        // touched here.
        if (selectedInterfaceService.getSelectedInterface() != null) {
            selectedInterfaceService.getSelectedInterface().removeTrigger(trigger.name.get(),
                    trigger.executor.get(), trigger.channel.get());
            selectedInterfaceService.getSelectedInterface().getTriggers();
        }
    }
}
