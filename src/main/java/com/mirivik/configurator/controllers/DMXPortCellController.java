/*
 * Binds one DMX port of the selected device to a cell of controls: a mode selector, a one-based
 * universe field, a dimming toggle and a trigger list. The constructor loads the cell's FXML with
 * this object as controller, which runs initialize; that copies the port's current values into the
 * controls and listens to the port's mode, universe and dimming properties. User edits go to the
 * selected interface, and universe edits go only after a 500 ms pause in typing. Model changes
 * flow back through Platform.runLater under the autoChanged flag so they are not sent again.
 * destroy detaches the listeners and stops the executor when the cell is dropped.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.manima.DmxPort;
import com.mirivik.configurator.manima.ManimaExecutor;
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
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DMXPortCellController implements Initializable {

    @FXML private HBox hBox;
    @FXML private ComboBox<String> modeSelector;
    @FXML private VBox masterSettings;
    @FXML private VBox slaveSettings;
    @FXML private Label titleLabel;
    @FXML private TextField universeField;
    @FXML private ListView<Trigger> triggerList;
    @FXML private JFXToggleButton dimmingToggle;
    @FXML private JFXButton addChannelButton;

    DmxPort dmxPort;
    /**
     * True while the controls are being set from the port model; modeChanged and the universe text
     * listener check it so such updates are not echoed back to the device.
     */
    boolean autoChanged = false;
    /**
     * Single-thread scheduler that runs the delayed universe sends; it is shut down in destroy.
     */
    ScheduledExecutorService executor;
    /**
     * Pending universe send, kept so a new keystroke can cancel it and restart the delay.
     */
    ScheduledFuture<?> scheduledTaskUniverse;

    /**
     * Held in fields rather than passed inline, so destroy can remove the same listener instances
     * from the port.
     */
    ChangeListener<String> dmxModeListener = (observable, oldValue, newValue) -> onDmxModeChanged(observable, oldValue, newValue);
    ChangeListener<Number> universeListener = (observable, oldValue, newValue) -> onUniverseChanged(observable, oldValue, newValue);
    ChangeListener<Boolean> dimmingListener = (observable, oldValue, newValue) -> onDimmingChanged(observable, oldValue, newValue);

    private SelectedInterfaceService selectedInterfaceService;

    @Inject
    public DMXPortCellController(SelectedInterfaceService selectedInterfaceService, @Assisted DmxPort dmxPort) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.dmxPort = dmxPort;

        // The loader injects the @FXML fields and calls initialize during load, so the port and
        // service must already be set at this point.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/DMX_Cell.fxml"));
        fxmlLoader.setController(this);
        // Created here so the universe listener installed during load has a scheduler by the time
        // the user types.
        executor = Executors.newSingleThreadScheduledExecutor();

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or broken FXML leaves the cell unusable, so the failure is rethrown
            // unchecked from the constructor.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // set all dmx modes
        modeSelector.getItems().addAll("Disabled", "Master", "Slave", "Inputsource");
        // ComboBox fires its action whenever its value changes, including the setValue calls
        // below, so modeChanged also runs for changes made by code; autoChanged tells the two
        // apart.
        modeSelector.setOnAction(event -> modeChanged());
        // set title of the port
        titleLabel.setText("Dmx " + dmxPort.getId());
        // turn the settings off
        slaveSettings.setVisible(false);
        // Unmanaged as well as invisible, so the hidden panes take no space in the layout until
        // modeChanged shows one.
        slaveSettings.setManaged(false);
        masterSettings.setVisible(false);
        masterSettings.setManaged(false);

        dmxPort.modeString.addListener(dmxModeListener);
        dmxPort.universe.addListener(universeListener);
        dmxPort.dimming.addListener(dimmingListener);

        // Set before the first setValue so the action it fires does not send the current mode back
        // to the device.
        autoChanged = true;
        if (dmxPort.getMode() != null) {
            switch (dmxPort.getMode()) {
                case DMX_OFF:
                    modeSelector.setValue("Disabled");
                    break;
                case DMX_SLAVE:
                    modeSelector.setValue("Slave");
                    break;
                case DMX_MASTER:
                    modeSelector.setValue("Master");
                    break;
                case DMX_INPUTSOURCE:
                    modeSelector.setValue("Inputsource");
                    break;
                default:
                    // Reached for a mode this switch does not list; the selector keeps its
                    // previous value and the user is warned.
                    Maincontroller.setAlertDialog(Alert.AlertType.WARNING, "Unsupported DMX mode (Please update setup tool).");
            }
            // Called explicitly so the settings panes match the mode even when setValue left the
            // value unchanged and fired no action.
            modeChanged();
            autoChanged = false;
        }
        if (dmxPort.dimming.getValue() != null) {
            // Called directly with null observable and old value so the current value is applied
            // through the same path as a later model change.
            onDimmingChanged(null, null, dmxPort.dimming.getValue());
        }

        if (dmxPort.universe.getValue() != null) {
            onUniverseChanged(null, null, dmxPort.universe.getValue());
        }

        // universes are shown one-based
        universeField.setText(Integer.toString(dmxPort.universe.get() + 1));

        dimmingToggle.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Compared with the port's value so a toggle moved by onDimmingChanged, which already
            // matches the model, is not sent back.
            if (selectedInterfaceService.getSelectedInterface() != null && dmxPort.dimming.getValue() != newValue) {
                selectedInterfaceService.getSelectedInterface().setDMXDimming(dmxPort.getId(), newValue);
            }
        });

        universeField.textProperty().addListener((observable, oldValue, newValue) -> {

            // strip everything that is not a digit
            if (!newValue.matches("\\d*")) {
                // Setting the cleaned text re-enters this listener with digits only, and that
                // nested call schedules a send; the outer call then cancels it and schedules its
                // own. Example: typing "1a" leaves "1".
                universeField.setText(newValue.replaceAll("[^\\d]", ""));
            }
            if (!autoChanged) {
                // restart the delay while the user is still typing
                if (scheduledTaskUniverse != null) {
                    scheduledTaskUniverse.cancel(false);
                }

                // Runs on the executor thread and reads the field's text when it fires, not when
                // it was scheduled, so the last typed value is sent, converted to zero-based.
                // Example: "12" sends universe 11.
                Runnable task = () -> {
                    if (selectedInterfaceService.getSelectedInterface() != null) {
                        selectedInterfaceService.getSelectedInterface().setDMXUniverse(dmxPort.getId(), Integer.parseInt(universeField.textProperty().get()) - 1);
                    }
                };

                // Each keystroke restarts the 500 ms delay, so typing "1" and then "2" quickly
                // sends once.
                scheduledTaskUniverse = executor.schedule(task, 500, TimeUnit.MILLISECONDS);
            }
        });

        triggerList.setCellFactory(listView -> new TriggerCell());

        if (selectedInterfaceService.getSelectedInterface() != null) {
            ManimaExecutor manimaExecutor = selectedInterfaceService.getSelectedInterface().getExecutor(dmxPort.getExecutorName());
            // The list shows the executor's own observable trigger list, so triggers registered
            // elsewhere appear without further code here.
            triggerList.setItems(manimaExecutor.triggerList);
        }

        addChannelButton.onActionProperty().set(event -> addChannelButtonPressed());
    }

    private void onDmxModeChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        // Deferred with Platform.runLater so the controls are changed on the JavaFX application
        // thread, whatever thread changed the port.
        Platform.runLater(() -> {
            // The setValue calls fire the selector's action, which runs modeChanged; with the flag
            // set it only updates the panes and does not send the mode.
            autoChanged = true;
            switch (dmxPort.getMode()) {
                case DMX_OFF:
                    modeSelector.setValue("Disabled");
                    break;
                case DMX_SLAVE:
                    modeSelector.setValue("Slave");
                    break;
                case DMX_MASTER:
                    modeSelector.setValue("Master");
                    break;
                case DMX_INPUTSOURCE:
                    modeSelector.setValue("Inputsource");
                    break;
                default:
                    Maincontroller.setAlertDialog(Alert.AlertType.WARNING, "Unsupported DMX mode (Please update setup tool).");
            }
            autoChanged = false;
        });
    }

    private void onUniverseChanged(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
        Platform.runLater(() -> {
            autoChanged = true;
            // Shown one-based; the flag keeps the text listener from scheduling a send of the
            // value that just arrived.
            universeField.setText((newValue.intValue() + 1) + "");
            autoChanged = false;
        });
    }

    private void onDimmingChanged(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
        // Skips the update when the toggle already shows the value, which also spares the toggle
        // listener a change.
        if (dimmingToggle.selectedProperty().getValue() != newValue) {
            Platform.runLater(() -> dimmingToggle.setSelected(newValue));
        }
    }

    public HBox getBox() {
        return hBox;
    }

    private void modeChanged() {
        String selectedMode = modeSelector.getValue();

        // The mode is sent as the selector's display string, such as "Slave".
        if (selectedInterfaceService.getSelectedInterface() != null && !autoChanged) {
            selectedInterfaceService.getSelectedInterface().setDMXMode(dmxPort.getId(), selectedMode);
        }

        // Master and Inputsource share the master settings pane; "Disabled" and any other value
        // hide both panes.
        if (selectedMode.equals("Master") || selectedMode.equals("Inputsource")) {
            slaveSettings.setVisible(false);
            slaveSettings.setManaged(false);
            masterSettings.setVisible(true);
            masterSettings.setManaged(true);
        } else if (selectedMode.equals("Slave")) {
            slaveSettings.setVisible(true);
            slaveSettings.setManaged(true);
            masterSettings.setVisible(false);
            masterSettings.setManaged(false);
        } else {
            slaveSettings.setVisible(false);
            slaveSettings.setManaged(false);
            masterSettings.setVisible(false);
            masterSettings.setManaged(false);
        }
    }

    public void addChannelButtonPressed() {

        if (selectedInterfaceService.getSelectedInterface() != null) {
            ManimaExecutor executor = selectedInterfaceService.getSelectedInterface().getExecutor(dmxPort.getExecutorName());
            // Next channel after the highest one in use; for example a maximum of 3 gives channel
            // 4. The new trigger uses the first entry of the interface's command list.
            int channel = executor.maximumChannel() + 1;
            selectedInterfaceService.getSelectedInterface().registerTrigger(selectedInterfaceService.getSelectedInterface().commandList.get(0), dmxPort.getExecutorName(), channel);
        }
    }

    public void destroy() {
        // Removes the same instances added in initialize, so later port changes no longer touch
        // this cell's controls.
        dmxPort.modeString.removeListener(dmxModeListener);
        dmxPort.universe.removeListener(universeListener);
        dmxPort.dimming.removeListener(dimmingListener);

        autoChanged = true;
        // Detaches the list from the executor's trigger list, so that list no longer drives this
        // cell.
        triggerList.setItems(null);
        autoChanged = false;
        // shutdown accepts no new sends; with the default policy of the scheduled pool, a delayed
        // universe send already queued still runs.
        executor.shutdown();
    }
}
