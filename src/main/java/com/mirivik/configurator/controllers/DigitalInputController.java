/*
 * Page for the digital input of the selected device: a combo box enables or disables it, and when
 * enabled the input's function settings and trigger list are shown. User choices reach the
 * interface after a 500 ms delay that restarts on each change, so only the last choice is sent.
 * deviceChanged moves the mode listener from the old interface to the new one, asks the device for
 * its settings, commands and triggers when the tab is enabled, and binds the trigger list to the
 * input's executor. The show, hide, enable and disable hooks do nothing for this page.
 */
package com.mirivik.configurator.controllers;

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

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

public class DigitalInputController extends PageController {

    @FXML private ComboBox<String> modeSelector;
    @FXML private VBox digitalFunctionsSettings;
    @FXML private ListView<Trigger> triggerList;

    /**
     * Single-thread scheduler for the delayed sends; created in initialize.
     */
    ScheduledExecutorService executor;
    /**
     * Pending send, cancelled and replaced when another change comes within the delay.
     */
    ScheduledFuture<?> scheduledTask;
    /**
     * Held in a field so deviceChanged can remove it from the old interface.
     */
    ChangeListener<String> digitalModeListener = (observable, oldValue, newValue) -> onDigitalModeChanged(observable, oldValue, newValue);

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        executor = Executors.newSingleThreadScheduledExecutor();

        modeSelector.getItems().addAll("Disabled", "Enabled");
        modeSelector.setValue("Disabled");
        // Passed true so the initial "Disabled" only hides the settings pane and sends nothing.
        modeChanged(true);

        // Attached after the initial value is set, so that first setValue does not reach this
        // handler.
        modeSelector.setOnAction(event -> modeChanged(false));
    }

    private void sendDigitalSettings() {
        if (scheduledTask != null) { // Reset timer when still not executed and this gets called.
            scheduledTask.cancel(false);
        }

        String mode = modeSelector.getValue(); // read here, on the FX thread
        Runnable task = () -> {
            if (selectedInterfaceService.getSelectedInterface() != null) {
                selectedInterfaceService.getSelectedInterface().setDigPortSettings(mode);
            }
        };

        // Example: choosing "Enabled" and then "Disabled" within 500 ms sends only "Disabled".
        scheduledTask = executor.schedule(task, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * autoChanged true means the value was set by code or the model, false that the user chose it;
     * only false schedules a send.
     */
    private void modeChanged(boolean autoChanged) {
        String selectedMode = modeSelector.getValue();

        if (!autoChanged) {
            sendDigitalSettings();
        }

        // The null check covers a selector with no value; anything other than "Enabled" hides the
        // pane.
        if (selectedMode != null && selectedMode.equals("Enabled")) {
            digitalFunctionsSettings.setVisible(true);
            digitalFunctionsSettings.setManaged(true);
        } else {
            digitalFunctionsSettings.setVisible(false);
            digitalFunctionsSettings.setManaged(false);
        }
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return options.digitalInputs;
    }

    @Override
    void showPage() {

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
        if (oldInterface != null) {
            oldInterface.digitalInput.modeString.removeListener(digitalModeListener);
        }

        if (newInterface != null) {
            // Current state is fetched from the device only while the tab is enabled; the selector
            // is set from the stored model value either way.
            if (tabEnabled) {
                newInterface.getdigPortSettings();
                newInterface.getCommands();
                newInterface.getTriggers();
            }

            // Shows the value the model holds now; later changes arrive through the listener added
            // next.
            modeSelector.setValue(newInterface.digitalInput.modeString.getValue());
            newInterface.digitalInput.modeString.addListener(digitalModeListener);

            triggerList.setCellFactory(listView -> new TriggerCell());

            if (selectedInterfaceService.getSelectedInterface() != null) {
                ManimaExecutor manimaExecutor = selectedInterfaceService.getSelectedInterface().getExecutor(selectedInterfaceService.getSelectedInterface().digitalInput.getExecutorName());
                // The list shows the observable trigger list of the executor named by the digital
                // input, so registered triggers appear there directly.
                triggerList.setItems(manimaExecutor.triggerList);
            }
        }
    }

    private void onDigitalModeChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        modeSelector.setValue(newValue);
        // Brings the settings pane's visibility in line with the model's value.
        modeChanged(true);
    }

    public void addChannelButtonPressed() {
        if (selectedInterfaceService.getSelectedInterface() != null) {
            ManimaExecutor executor = selectedInterfaceService.getSelectedInterface().getExecutor(selectedInterfaceService.getSelectedInterface().digitalInput.getExecutorName());
            // Example: an empty executor reporting -1 gives 1, so channel 0 is registered; a
            // maximum of 4 gives 6, so channel 5. Either way the new trigger takes the next
            // channel after the highest and the interface's first command.
            int channel = executor.maximumChannel() == -1 ? 1 : executor.maximumChannel() + 2;
            selectedInterfaceService.getSelectedInterface().registerTrigger(selectedInterfaceService.getSelectedInterface().commandList.get(0), selectedInterfaceService.getSelectedInterface().digitalInput.getExecutorName(), channel - 1);
        }
    }
}
