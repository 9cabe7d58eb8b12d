/*
 * Binds one Player's properties to a JavaFX tab loaded from Player_tab.fxml, keeping the widgets
 * in step with the model and sending user edits back through the currently selected interface.
 * Guice builds it with an assisted Player; the constructor loads the FXML with itself as
 * controller, which runs initialize to seed the widgets and attach listeners to the Player and to
 * the interface's recordings list. Model changes flow into the widgets through those listeners,
 * while user actions call the interface's setPlayer* methods only when the widget differs from the
 * model, so values pushed in are not sent back. A single-thread scheduler debounces repeat edits
 * and, between pageActivated and pageDeactivated, polls status and loop effect; destroy detaches
 * the listeners.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.LoopParameter;
import com.mirivik.configurator.manima.Player;
import com.mirivik.configurator.services.SelectedInterfaceService;
import com.mirivik.configurator.wizard.LoopEffect.LoopEffectWizard;

import java.io.IOException;
import java.io.InputStream;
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
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PlayerTabController implements Initializable {
    @FXML
    private Tab tab;
    @FXML
    private HBox playButton;
    @FXML
    private HBox syncedPlaybackBox;
    @FXML
    private ImageView playButtonImage;
    @FXML
    private ComboBox<String> fileSelector;
    @FXML
    private TextField repeatTextField;
    @FXML
    private JFXToggleButton startToggle;
    @FXML
    private JFXButton setEffectButton;
    @FXML
    private VBox loopOptions;
    @FXML
    private Label effectnameLabel;
    @FXML
    private VBox effectnameParameters;
    @FXML
    private JFXToggleButton syncToggle;

    /**
     * The Player shown by this tab; assigned only in the constructor, and every command sent to
     * the interface carries its id.
     */
    Player player;

    /**
     * Created in the constructor and again by pageActivated when null; pageDeactivated shuts it
     * down and sets it to null. It serves both the repeat debounce and the status poll.
     */
    ScheduledExecutorService executor;
    /**
     * The pending debounced repeat command, if any; each newer edit cancels it before scheduling
     * its own.
     */
    ScheduledFuture<?> scheduledTask;

    /**
     * Listeners are held in fields so destroy can remove exactly the instances initialize added; a
     * fresh lambda there would not match and the old one would stay attached.
     */
    ChangeListener<Boolean> startAtBootChangeListener = (observable, oldValue, newValue) -> onStartAtBootChanged(observable, oldValue, newValue);
    ChangeListener<Number> repeatsChangeListener = (observable, oldValue, newValue) -> onRepeatsChanged(observable, oldValue, newValue);
    ChangeListener<String> filenameChangeListener = (observable, oldValue, newValue) -> onFilenameChanged(observable, oldValue, newValue);
    ChangeListener<String> statusChangeListener = (observable, oldValue, newValue) -> onStatusChanged(observable, oldValue, newValue);

    ListChangeListener<LoopParameter> effectParameterChangeListener = this::onEffectParametersChanged;
    ChangeListener<String> effectnameChangeListener = (observable, oldValue, newValue) -> onEffectNameChanged(observable, oldValue, newValue);

    ChangeListener<Boolean> syncChangeListener = (observable, oldValue, newValue) -> onSyncChanged(observable, oldValue, newValue);

    ListChangeListener<String> fileListChangeListener = this::onFileListChanged;

    private SelectedInterfaceService selectedInterfaceService;

    /**
     * Whenever the recordings list changes and is not empty, the player's current filename is
     * reapplied as the ComboBox value so the selection follows the model after the items change.
     */
    private void onFileListChanged(ListChangeListener.Change<? extends String> change) {
        if(!change.getList().isEmpty())
            fileSelector.setValue(player.filename.getValue());
    }

    /**
     * Rebuilds every row from scratch on any change: one HBox per LoopParameter, spaced 10 pixels,
     * holding "name:" and its current value as a string.
     */
    private void onEffectParametersChanged(ListChangeListener.Change<? extends LoopParameter> change) {
        effectnameParameters.getChildren().clear();
        change.getList().forEach(o->effectnameParameters.getChildren().add(new HBox(10.0, new Label(o.name + ":"), new Label(o.currentValue.getAsString()))));
    }
    private void onEffectNameChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        effectnameLabel.setText(newValue);
    }

    /**
     * The Player must be assigned before load, because load calls initialize, which reads it. An
     * IOException from loading is rethrown unchecked, so a missing or broken FXML fails
     * construction.
     */
    @Inject
    public PlayerTabController(SelectedInterfaceService selectedInterfaceService, FXMLLoader fxmlLoader, @Assisted Player player) {
        this.player = player;
        this.selectedInterfaceService = selectedInterfaceService;

        // Created here rather than on activation because the repeat field's debounce in initialize
        // may schedule on it before the page is ever activated.
        executor = Executors.newSingleThreadScheduledExecutor();

        try {
            fxmlLoader.setLocation(getClass().getResource("/fxml/Player_tab.fxml"));
            fxmlLoader.setController(this);
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setEffectButton.onActionProperty().setValue(event -> setEffectClicked());
        // Items come only from a selected interface; with none, the selector has no items and the
        // list listener below is not attached either.
        if (selectedInterfaceService.getSelectedInterface() != null)
            fileSelector.setItems(selectedInterfaceService.getSelectedInterface().recordingsList);
        fileSelector.setValue(player.filename.getValue());
        if (selectedInterfaceService.getSelectedInterface() != null)
            selectedInterfaceService.getSelectedInterface().recordingsList.addListener(fileListChangeListener);
        setStatus(player.status);
        // Reuses the change handler to fill the repeat field, so the text is posted with runLater
        // like later updates.
        onRepeatsChanged(null, null, player.repeats.getValue());
        startToggle.setSelected(player.startAtBoot.get());
        syncToggle.setSelected(player.syncPlayback.get());
        effectnameLabel.setText(player.loopEffect.getValue());

        playButton.onMouseClickedProperty().set(event -> playClicked());

        // Attached after the initial setValue, so seeding the selector does not run fileChanged
        // and resend the file the player already has.
        fileSelector.setOnAction(event -> fileChanged());

        startToggle.setOnAction(event -> startOnBootChanged());

        // Keeps the field digits-only: "12a" is replaced by "12", and that setText re-enters this
        // listener with the cleaned text before the parse below reads the field.
        repeatTextField.textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*"))
                repeatTextField.setText(newValue.replaceAll("[^\\d]", ""));

            int newrepeats;
            try {
                newrepeats = Integer.parseInt(repeatTextField.textProperty().get());
            } catch (NumberFormatException e) {
                return; // empty or too long for an int: nothing to send
            }
            // Only a value differing from the model is sent, so text pushed in by onRepeatsChanged
            // is not echoed back. Each new value cancels the pending send and restarts a 500 ms
            // wait: typing 1 then 15 within half a second sends only 15.
            if (newrepeats != player.repeats.get()) {
                if (scheduledTask != null) {
                    scheduledTask.cancel(false);
                }
                // The field is read again when the task runs, so the value sent is whatever the
                // field holds after the delay.
                Runnable task = () -> selectedInterfaceService.getSelectedInterface().setPlayerRepeat(player.id, Integer.parseInt(repeatTextField.textProperty().get()));
                scheduledTask = executor.schedule(task, 500, TimeUnit.MILLISECONDS);
            }
        });
        player.statusString.addListener(statusChangeListener);
        player.filename.addListener(filenameChangeListener);
        player.repeats.addListener(repeatsChangeListener);
        player.startAtBoot.addListener(startAtBootChangeListener);
        player.currentLoopEffectsparametersList.addListener(effectParameterChangeListener);
        player.loopEffect.addListener(effectnameChangeListener);
        player.syncPlayback.addListener(syncChangeListener);

        syncToggle.setOnAction(event -> syncPlaybackChanged());
    }

    /**
     * Undoes initialize's subscriptions so the Player and the recordings list stop calling into
     * this tab; clearing the items detaches the ComboBox from the shared list. The executor is
     * left to pageDeactivated.
     */
    public void destroy() {
        player.startAtBoot.removeListener(startAtBootChangeListener);
        player.repeats.removeListener(repeatsChangeListener);
        player.filename.removeListener(filenameChangeListener);
        player.statusString.removeListener(statusChangeListener);
        player.currentLoopEffectsparametersList.removeListener(effectParameterChangeListener);
        player.loopEffect.removeListener(effectnameChangeListener);
        player.syncPlayback.removeListener(syncChangeListener);

        fileSelector.setItems(null);
        if (selectedInterfaceService.getSelectedInterface() != null)
            selectedInterfaceService.getSelectedInterface().recordingsList.removeListener(fileListChangeListener);
    }

    /**
     * Model changes are posted with Platform.runLater so the widget is touched on the FX
     * application thread whichever thread changed the property; the same holds for the repeat,
     * filename and sync handlers.
     */
    private void onStartAtBootChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        Platform.runLater(() -> startToggle.setSelected(newValue));
    }

    private void onRepeatsChanged(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        Platform.runLater(() -> repeatTextField.setText(newValue.toString()));
    }

    private void onFilenameChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        Platform.runLater(() -> fileSelector.setValue(newValue));
    }

    /**
     * Reacts to the status text but redraws the button from the player's enum status.
     */
    private void onStatusChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        setStatus(player.status);
    }

    /**
     * Sends only when an interface is selected and the toggle differs from the model's
     * startAtBoot.
     */
    public void startOnBootChanged() {
        if (selectedInterfaceService.getSelectedInterface() != null && startToggle.selectedProperty().get() != player.startAtBoot.get())
            selectedInterfaceService.getSelectedInterface().setPlayerStartBoot(player.id, startToggle.selectedProperty().get());
    }

    private void onSyncChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        Platform.runLater(() -> syncToggle.setSelected(newValue));
    }

    public void syncPlaybackChanged() {
        if (selectedInterfaceService.getSelectedInterface() != null && syncToggle.selectedProperty().get() != player.syncPlayback.get())
            selectedInterfaceService.getSelectedInterface().setPlayerSyncPlayback(player.id, syncToggle.selectedProperty().get());
    }

    /**
     * Sends the chosen file when the player has no filename property, or when a non-null selection
     * differs from the player's current filename; choosing the file it already has sends nothing.
     */
    public void fileChanged() {
        if (selectedInterfaceService.getSelectedInterface() != null && player.filename == null)
            selectedInterfaceService.getSelectedInterface().setPlayerFile(player.id, fileSelector.getValue());
        else if (fileSelector.getValue() != null && selectedInterfaceService.getSelectedInterface() != null && !fileSelector.getValue().equals(player.filename.get()))
            selectedInterfaceService.getSelectedInterface().setPlayerFile(player.id, fileSelector.getValue());
    }

    /**
     * Shows the play icon while paused and the stop icon while playing, so the button offers the
     * opposite action; any other status leaves the image unchanged. The image is loaded from the
     * classpath on every call.
     */
    private void setStatus(Player.PlayerStatus status) {
        switch (status) {
            case PAUSE: {
                InputStream input = getClass().getClassLoader().getResourceAsStream("images/icons8-play-32_red.png");
                assert input != null;
                playButtonImage.setImage(new Image(input));
                break;
            }
            case PLAY: {
                InputStream input = getClass().getClassLoader().getResourceAsStream("images/icons8-stop-32_red.png");
                assert input != null;
                playButtonImage.setImage(new Image(input));
                break;
            }

        }
    }

    public Tab getTab() {
        return tab;
    }

    /**
     * Chooses by the last known status: paused starts the player, playing stops it. The icon is
     * not changed here; it only follows when the status property changes.
     */
    public void playClicked() {
        System.out.println(("play/stop clicked"));
        switch (player.status) {
            case PAUSE:
                if (selectedInterfaceService.getSelectedInterface() != null)
                    selectedInterfaceService.getSelectedInterface().startPlayer(player.id);
                break;
            case PLAY:
                if (selectedInterfaceService.getSelectedInterface() != null)
                    selectedInterfaceService.getSelectedInterface().stopPlayer(player.id);
        }
    }

    /**
     * Opens the loop effect wizard over the application's root node for this player, handing it
     * the selected interface and its observer.
     */
    private void setEffectClicked() {
        JFXDialog dialog = new LoopEffectWizard(Main.getRootNode(), player, selectedInterfaceService.getSelectedInterface(), selectedInterfaceService.getSelectedInterfaceObserver());
        dialog.show();
    }

    public void pageActivated() {
        //the executor is discarded on deactivation, so create a fresh one when needed
        if (executor == null)
            executor = Executors.newSingleThreadScheduledExecutor();
        // Each tick checks for a selected interface itself, so the poll keeps running across
        // device switches and simply does nothing while none is selected.
        Runnable task = () -> {
            if (selectedInterfaceService.getSelectedInterface() != null) {
                selectedInterfaceService.getSelectedInterface().getPlayerStatus(player.id);
                selectedInterfaceService.getSelectedInterface().getLoopEffect(player.id);
            }
        };
        // First run is immediate, then every 1500 ms.
        executor.scheduleAtFixedRate(task, 0, 1500, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown lets a running tick finish and stops further periodic runs; dropping the reference
     * is what makes pageActivated build a new scheduler.
     */
    public void pageDeactivated() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
