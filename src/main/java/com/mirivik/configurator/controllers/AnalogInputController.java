/*
 * Drives the analog input page by tying a mode combo box, universe and offset text fields, a
 * channel list and a trigger list to the analogInput state of an interface. Edits to the fields or
 * the combo box are cut to digits and compared with the interface's current values. Only changed
 * values are sent, through a 500 ms debounced task on a single-thread scheduler. Changes on the
 * interface flow back through listeners that deviceChanged attaches to the new interface and
 * removes from the old one. The mode decides which settings panes and which list are shown.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.AnalogChannel;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaExecutor;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.Trigger;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class AnalogInputController extends PageController {
    @FXML
    private ComboBox<String> modeSelector;

    @FXML
    private TextField universeField;

    @FXML
    private TextField offsetField;

    @FXML
    private VBox LEDDataSettings;
    @FXML
    private VBox analogFunctionsSettings;

    @FXML
    private ListView<AnalogChannel> AnalogPortSettingsListView;
    @FXML
    private ListView<Trigger> triggerList;
    /**
     * Created in initialize; the debounced send runs on this single thread, not on the JavaFX
     * thread, so queued sends run one at a time.
     */
    ScheduledExecutorService executor;
    /**
     * Holds the most recent pending send, so a newer edit can cancel it before it runs.
     */
    ScheduledFuture<?> scheduledTask;

    /**
     * The listeners are kept as fields because removeListener in deviceChanged needs the same
     * instances that were added; a fresh lambda would not match.
     */
    ChangeListener<String> analogModeListener = (observable, oldValue, newValue) -> {
        onAnalogModeChanged(observable, oldValue, newValue);
    };

    ChangeListener<Number> analogUniverseListener = (observable, oldValue, newValue) -> {
        onAnalogUniverseChanged(observable, oldValue, newValue);
    };

    ChangeListener<Number> analogOffsetListener = (observable, oldValue, newValue) -> {
        onAnalogOffsetChanged(observable, oldValue, newValue);
    };

    ListChangeListener<AnalogChannel> analogChannelListener = this::onChannelListChanged;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        // Must exist before any field or combo box listener can reach sendAnalogSettings.
        executor = Executors.newSingleThreadScheduledExecutor();
        AnalogPortSettingsListView.setCellFactory(listView -> new AnalogChannelCell());
        // Only "Disabled" is offered until showPage fills in the full list of modes.
        modeSelector.getItems().addAll("Disabled");
        modeSelector.setValue("Disabled");
        // Passing true only sets pane visibility and never sends, because nothing has been changed
        // by the user yet.
        modeChanged(true);

        // A user action passes false, so modeChanged may send the new mode to the interface.
        modeSelector.setOnAction(event -> {
            modeChanged(false);
        });

        // The universe is shown 1-based, but stored 0-based on the interface
        universeField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Any non-digit text is stripped and written back, which fires this listener again
            // with the cleaned text, for example "1a2" becomes "12"; the compare then happens on
            // that second call.
            if (!newValue.matches("\\d*")) {
                universeField.setText(newValue.replaceAll("[^\\d]", ""));
            } else if (!newValue.isEmpty()) {
                // The displayed value minus one is compared with the stored one, so text "3"
                // against stored 2 is equal and nothing is sent; this also stops values written
                // back by onAnalogUniverseChanged from being sent again.
                if (selectedInterfaceService.getSelectedInterface() != null && Integer.parseInt(newValue) - 1 != selectedInterfaceService.getSelectedInterface().analogInput.universe.get()) {
                    sendAnalogSettings();
                }
            }
        });

        offsetField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                offsetField.setText(newValue.replaceAll("[^\\d]", ""));
            } else if (!newValue.isEmpty()) {
                // The offset is compared as typed, with no shift, unlike the universe.
                if (selectedInterfaceService.getSelectedInterface() != null && Integer.parseInt(newValue) != selectedInterfaceService.getSelectedInterface().analogInput.offset.get()) {
                    sendAnalogSettings();
                }
            }
        });
    }

    // Debounces changes: only the last request within 500 ms is sent to the interface
    private void sendAnalogSettings() {
        // cancel(false) drops a task that has not started yet but lets one that is already running
        // finish.
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
        Runnable task = () -> {
            // The fields are read when the task runs, not when it was scheduled, so the last
            // values typed within the window are the ones sent.
            int universe = Integer.parseInt(universeField.textProperty().get()) - 1;
            // The stored universe is clamped at zero, so a typed "0" becomes -1 and then 0.
            if (universe < 0) {
                universe = 0;
            }
            if (selectedInterfaceService.getSelectedInterface() != null) {
                // Mode, universe and offset are always sent together in one call, whichever of
                // them changed.
                selectedInterfaceService.getSelectedInterface().setANASettings(modeSelector.getValue(), universe, Integer.parseInt(offsetField.textProperty().get()));
            }
        };

        // Each new call restarts the 500 ms window, so a burst of keystrokes results in a single
        // send.
        scheduledTask = executor.schedule(task, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * autoChanged is true when the mode was set from code or from the interface, which blocks
     * sending it back.
     */
    private void modeChanged(boolean autoChanged) {
        String selectedMode = modeSelector.getValue();
        if (selectedMode != null) {
            if (selectedInterfaceService.getSelectedInterface() != null && !autoChanged) {
                // The mode is only sent when it differs from the interface's current modeString.
                if (!selectedMode.equals(selectedInterfaceService.getSelectedInterface().analogInput.modeString.getValue())) {
                    sendAnalogSettings();
                }
            }

            // Both visible and managed are toggled, so hidden panes also give up their layout
            // space.
            if (selectedMode.equals("LED data")) {
                analogFunctionsSettings.setVisible(false);
                analogFunctionsSettings.setManaged(false);
                LEDDataSettings.setVisible(true);
                LEDDataSettings.setManaged(true);
                AnalogPortSettingsListView.setVisible(true);
                AnalogPortSettingsListView.setManaged(true);

            } else if (selectedMode.equals("Functions")) {
                analogFunctionsSettings.setVisible(true);
                analogFunctionsSettings.setManaged(true);
                LEDDataSettings.setVisible(false);
                LEDDataSettings.setManaged(false);
                AnalogPortSettingsListView.setVisible(true);
                AnalogPortSettingsListView.setManaged(true);
            } else {
                analogFunctionsSettings.setVisible(false);
                analogFunctionsSettings.setManaged(false);
                LEDDataSettings.setVisible(false);
                LEDDataSettings.setManaged(false);

                AnalogPortSettingsListView.setVisible(false);
                AnalogPortSettingsListView.setManaged(false);
            }
        }
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return options.analogInputs;
    }

    @Override
    void showPage() {
        // The list is cleared before adding, so calling showPage more than once does not duplicate
        // the entries.
        modeSelector.getItems().clear();
        modeSelector.getItems().addAll("Disabled", "Functions", "LED data");
    }

    @Override
    void hidePage(String message) {

    }

    @Override
    void enablePage() {

    }

    @Override
    void disablePage(String message) {

    }


    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {

        // Detaching from the old interface stops its later updates from writing into this page's
        // fields.
        if (oldInterface != null) {
            System.out.println("Removing old listeners from " + oldInterface.getSettings().ipAddressObsProperty().getValue());
            oldInterface.analogInput.modeString.removeListener(analogModeListener);
            oldInterface.analogInput.universe.removeListener(analogUniverseListener);
            oldInterface.analogInput.offset.removeListener(analogOffsetListener);
            oldInterface.analogInput.channels.removeListener(analogChannelListener);
        }

        if (newInterface != null) {
            // Fresh settings, port settings, commands and triggers are only requested from the
            // device while the tab is enabled.
            if (tabEnabled) {
                newInterface.getANASettings();
                newInterface.getANAPortSettings();
                newInterface.getCommands();
                newInterface.getTriggers();
            }

            // The stored zero-based universe is shown one higher, so a stored 0 is displayed as
            // "1".
            universeField.setText(Integer.toString(newInterface.analogInput.universe.get() + 1));
            offsetField.setText(Integer.toString(newInterface.analogInput.offset.get()));
            // The mode is set on a later pass of the JavaFX thread, after the combo box items may
            // have been replaced.
            Platform.runLater(() -> modeSelector.setValue(newInterface.analogInput.modeString.getValue()));

            newInterface.analogInput.modeString.addListener(analogModeListener);

            newInterface.analogInput.universe.addListener(analogUniverseListener);
            newInterface.analogInput.offset.addListener(analogOffsetListener);
            // The list view shows the interface's own channel list, and its height is 40 px per
            // channel, so 3 channels give 120.
            AnalogPortSettingsListView.setItems(newInterface.analogInput.channels);
            AnalogPortSettingsListView.setPrefHeight(newInterface.analogInput.channels.size() * 40);
            newInterface.analogInput.channels.addListener(analogChannelListener);



            triggerList.setCellFactory(listView -> new TriggerCell());

            // The triggers come from the executor named by analogInput.getExecutorName on the
            // currently selected interface.
            if (selectedInterfaceService.getSelectedInterface() != null) {
                ManimaExecutor manimaExecutor = selectedInterfaceService.getSelectedInterface().getExecutor(selectedInterfaceService.getSelectedInterface().analogInput.getExecutorName());
                triggerList.setItems(manimaExecutor.triggerList);
            }
        }
    }

    private void onAnalogModeChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        if (newValue != null) {
            String current = null;
            if (modeSelector.getValue() != null) {
                current = modeSelector.getValue();
            }

            // The combo box is only updated when the value differs, and modeChanged(true) then
            // updates the panes without sending the mode back.
            if (!newValue.equals(current)) {
                modeSelector.setValue(newValue);
                modeChanged(true);
            }

        }
    }

    private void onAnalogUniverseChanged(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
        // The stored zero-based value is shown plus one, so 4 becomes "5"; the field's text
        // listener then finds the values equal and sends nothing.
        universeField.setText("" + (newValue.intValue() + 1));
    }

    private void onAnalogOffsetChanged(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
        offsetField.setText(newValue.toString());
    }

    private void onChannelListChanged(ListChangeListener.Change<? extends AnalogChannel> change) {
        if (selectedInterfaceService.getSelectedInterface() != null) {
            // The list height is recomputed at 40 px per channel whenever channels are added or
            // removed.
            AnalogPortSettingsListView.setPrefHeight(selectedInterfaceService.getSelectedInterface().analogInput.channels.size() * 40);
        }
    }

    public void addChannelButtonPressed() {
        if (selectedInterfaceService.getSelectedInterface() != null) {
            ManimaExecutor executor = selectedInterfaceService.getSelectedInterface().getExecutor(selectedInterfaceService.getSelectedInterface().analogInput.getExecutorName());
            // With no channel yet (-1) the new channel is 1 and index 0 is registered; otherwise
            // it is max+2, so a max of 3 registers index 4, one past the highest.
            int channel = executor.maximumChannel() == -1 ? 1 : executor.maximumChannel() + 2;
            // The new trigger is always bound to the first entry of commandList.
            selectedInterfaceService.getSelectedInterface().registerTrigger(selectedInterfaceService.getSelectedInterface().commandList.get(0), selectedInterfaceService.getSelectedInterface().analogInput.getExecutorName(), channel - 1);
        }
    }
}
