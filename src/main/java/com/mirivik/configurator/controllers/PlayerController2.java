/*
 * Scenes page: while active it shows one inner tab per player allowed by the selected device's
 * licence and polls the device's recorder status every 1500 ms on a background thread. Listeners
 * on the device's recorder properties keep the record button image, file name, slave count and
 * sync error display in step. pageActivated creates the poller, reattaches the recorder listeners
 * through deviceChanged and then builds the player tabs. pageDeactivated stops the poller and
 * deactivates and destroys the player controllers. The record button starts or stops recording
 * depending on the recorder's current status.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.Player;
import com.mirivik.configurator.manima.Recorder;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

public class PlayerController2 extends TabPageController {
    @FXML
    private TabPane tabPane;

    @FXML
    private TextField recordName;
    @FXML
    private ImageView recButtonImage;

    @FXML
    Label syncStatusLabel;

    @FXML
    Label slaveCountLabel;

    @FXML
    JFXButton viewErrorsButton;

    /**
     * Players shown, index for index with controllerList; both are filled and cleared together.
     */
    private ObservableList<Player> playerList = FXCollections.observableArrayList();
    private ObservableList<PlayerTabController> controllerList = FXCollections.observableArrayList();

    /**
     * Poller thread; a new one is made on each activation, and it is null while the page is
     * inactive.
     */
    ScheduledExecutorService executor;

    boolean currentlySelectedTab = false;

    /**
     * Each listener is kept in a field so deviceChanged can remove exactly the object it added.
     */
    ChangeListener<String> recorderStatusStringListener = (observable, oldValue, newValue)
            -> onRecorderStatusChanged(observable, oldValue, newValue);

    ChangeListener<String> recorderErrorListener = (observable, oldValue, newValue)
            -> onRecorderErrorChanged(observable, oldValue, newValue);

    ChangeListener<String> syncStatusListener = (observable, oldValue, newValue)
            -> onSyncStatusChanged(observable, oldValue, newValue);

    ChangeListener<Number> slaveCountListener = (observable, oldValue, newValue)
            -> onSlaveCountChanged(observable, oldValue, newValue);

    ChangeListener<String> recorderFilenameListener = (observable, oldValue, newValue)
            -> onRecorderFilenameChanged(observable, oldValue, newValue);

    ListChangeListener<String> syncErrorListListener = this::onSyncErrorsChanged;

    @Inject
    PlayerController2(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService, Maincontroller maincontroller) {
        this.selectedInterfaceService = selectedInterfaceService;
        // main is assigned before load because initialize, run during load, already calls
        // main.configureTab.
        main = maincontroller;

        try {
            // The injected loader gets this object as controller and its location before load,
            // which fills the @FXML fields.
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/player2.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    void pageActivated() {
        super.pageActivated();

        currentlySelectedTab = true;
        // A single thread, so status polls never overlap; pageDeactivated shuts it down.
        executor = Executors.newSingleThreadScheduledExecutor();
        // the selected device as old and new: its recorder listeners come off before they go on again
        deviceChanged(selectedInterfaceService.getSelectedInterface(), selectedInterfaceService.getSelectedInterface(), true);

        // Runs on the executor thread, not the JavaFX thread, and reads the selected device again
        // on every run, so a device that becomes null is simply skipped.
        Runnable task = () -> {
            if (selectedInterfaceService.getSelectedInterface() != null)
                selectedInterfaceService.getSelectedInterface().getRecorderStatus();
        };

        // First run at once, then every 1500 ms; as with any ScheduledExecutorService, an
        // exception escaping the task cancels all later runs.
        executor.scheduleAtFixedRate(task, 0, 1500, TimeUnit.MILLISECONDS);

        if (selectedInterfaceService.getSelectedInterface() != null) {
            // Create tabs for all players
            int players = selectedInterfaceService.getSelectedInterface().getSettings().getLicenceOptions().NR_OF_PLAYERS;

            playerList.clear();
            controllerList.clear();

            // Players are fetched from the device by index from 0 up to NR_OF_PLAYERS minus 1; a
            // licence for 3 players gives players 0, 1 and 2.
            for (int i = 0; i < players; i++) {
                Player player = selectedInterfaceService.getSelectedInterface().getOrCreatePlayer(i);
                playerList.add(player);

                // The controller is listed before its tab is added, so the selection listener can
                // find it if the pane selects the new tab.
                PlayerTabController playerTabController = createNewPlayerTab(player);
                controllerList.add(playerTabController);
                tabPane.getTabs().add(playerTabController.getTab());
            }

            if (controllerList.size() < tabPane.getSelectionModel().getSelectedIndex())
                controllerList.get(tabPane.getSelectionModel().getSelectedIndex()).pageActivated();
        }
    }

    @Override
    void pageDeactivated() {
        super.pageDeactivated();

        currentlySelectedTab = false;

        if (executor != null) {
            // shutdown lets a poll already running finish but starts no new one.
            executor.shutdown();
            executor = null;
        }

        // Two passes: every controller is deactivated before any is destroyed. The tabs stay in
        // the pane until the next deviceChanged clears them.
        controllerList.forEach(PlayerTabController::pageDeactivated);
        controllerList.forEach(PlayerTabController::destroy);

        controllerList.clear();
        playerList.clear();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        // Registers this page's tab and icon with the main controller.
        main.configureTab(tab, "images/icons8_Start_32px.png", false, false, this, 500, false);

        // Height 100 matches the minimum height of the label and image graphic each player tab
        // carries.
        tabPane.setTabMinHeight(100);
        tabPane.setTabMaxHeight(100);
        // On changed selection, de/activate appropriate controller
        tabPane.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> controllerList.forEach(c -> {
                    // equals against a null old or new value is false, so the first selection only
                    // activates and the final removal only deactivates.
                    if (c.getTab().equals(oldValue)) c.pageDeactivated();
                    if (c.getTab().equals(newValue)) c.pageActivated();
                })
        );
    }

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabIsCurrentlyEnabled) {
        // Removal uses the same field-held listener objects that were added, so the old device
        // stops driving this page.
        if (oldInterface != null) {
            oldInterface.recorder.statusString.removeListener(recorderStatusStringListener);
            oldInterface.recorder.recorderError.removeListener(recorderErrorListener);
            oldInterface.recorder.syncStatusString.removeListener(syncStatusListener);
            oldInterface.recorder.nbOfSlaves.removeListener(slaveCountListener);
            oldInterface.recorder.filename.removeListener(recorderFilenameListener);
            oldInterface.recorder.syncRecordingErrors.removeListener(syncErrorListListener);
        }

        if (newInterface != null) {
            // Recordings are fetched only when the caller says the tab is enabled.
            if (tabIsCurrentlyEnabled)
                newInterface.getRecordings();

            // Controllers are destroyed and the lists cleared before the tabs, so the selection
            // change caused by clearing finds no controller; pageActivated then builds new ones.
            controllerList.forEach(PlayerTabController::destroy);
            playerList.clear();
            controllerList.clear();
            tabPane.getTabs().clear();

            // The button image is set from the recorder's current status, since the listeners only
            // react to later changes.
            Platform.runLater(() -> setStatus(newInterface.recorder.status));

            newInterface.recorder.statusString.addListener(recorderStatusStringListener);
            newInterface.recorder.recorderError.addListener(recorderErrorListener);
            newInterface.recorder.syncStatusString.addListener(syncStatusListener);
            newInterface.recorder.nbOfSlaves.addListener(slaveCountListener);
            newInterface.recorder.filename.addListener(recorderFilenameListener);
            newInterface.recorder.syncRecordingErrors.addListener(syncErrorListListener);

            // Status is requested only when licence options exist and include recording.
            if (newInterface.getSettings().getLicenceOptions() != null && newInterface.getSettings().getLicenceOptions().recording)
                newInterface.getRecorderStatus();

            // The handler is replaced on each device change, so it lists the errors of the device
            // set last, read at the moment of the click.
            viewErrorsButton.setOnAction((event) -> {
                JFXDialogLayout content = new JFXDialogLayout();
                final JFXDialog dialog = new JFXDialog(Main.getRootNode(), content, JFXDialog.DialogTransition.CENTER, false);
                content.setHeading(new Text("Errors"));

                VBox vbox = new VBox(10);
                for (String s : newInterface.recorder.syncRecordingErrors) {
                    vbox.getChildren().add(new Text("- " + s));
                }
                content.setBody(vbox);

                JFXButton button = new JFXButton("Ok");
                button.getStyleClass().add("button-background-secondary");
                button.setOnAction((e) -> dialog.close());
                content.setActions(button);

                dialog.show();
            });
        }
    }

    /**
     * Ignores the string values and reads the status enum of the currently selected device; while
     * not recording, each status string change also fetches the recordings again. Nothing here is
     * posted to the JavaFX thread, so it runs on whatever thread sets the property.
     */
    private void onRecorderStatusChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        if (selectedInterfaceService.getSelectedInterface() != null) {
            setStatus(selectedInterfaceService.getSelectedInterface().recorder.status);

            if (selectedInterfaceService.getSelectedInterface().recorder.status == Recorder.RECORDERStatus.NOT_RECORDING)
                selectedInterfaceService.getSelectedInterface().getRecordings();
        }
    }

    private void onRecorderErrorChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        // An alert appears only when the text differs from the previous one and is not "No
        // errors": from null to "No errors" shows nothing, while from "No errors" to any other
        // text shows "Recorder failed: " followed by that text.
        if (oldValue == null || !oldValue.equals(newValue)) {
            if (!newValue.equals("No errors"))
                Maincontroller.setAlertDialog(Alert.AlertType.ERROR, "Recorder failed: " + newValue);
        }
    }

    private void onSyncStatusChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {

    }

    private void onSlaveCountChanged(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
        // Singular only for exactly one: 1 gives "1 Slave", while 0 or 2 give "0 Slaves" or "2
        // Slaves".
        if (newValue.intValue() == 1)
            slaveCountLabel.setText(newValue.toString() + " Slave");
        else
            slaveCountLabel.setText(newValue.toString() + " Slaves");
    }

    private void onRecorderFilenameChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        // Posted to the JavaFX thread before the text field is touched.
        Platform.runLater(() -> {
            recordName.setText(newValue);
        });
    }

    private void onSyncErrorsChanged(ListChangeListener.Change<? extends String> c) {
        // Uses the size of the whole list, not of the change: 1 error gives "1 slave reported an
        // error", 3 give "3 slaves reported an error", and an empty list hides the button and
        // clears the label.
        if (c.getList().size() > 0) {
            viewErrorsButton.setVisible(true);

            if (c.getList().size() > 1)
                syncStatusLabel.setText(c.getList().size() + " slaves reported an error");
            else
                syncStatusLabel.setText(c.getList().size() + " slave reported an error");
        }
        else {
            viewErrorsButton.setVisible(false);
            syncStatusLabel.setText("");
        }
    }

    private void setStatus(Recorder.RECORDERStatus status) {
        // status must not be null, since a switch on a null enum throws; statuses other than these
        // two keep the current image. The asserts are only checked when assertions are enabled.
        switch (status) {
            case RECORDING:
                InputStream input = getClass().getClassLoader().getResourceAsStream("images/icons8-stop-32_red.png");
                assert input != null;
                recButtonImage.setImage(new Image(input));
                break;
            case NOT_RECORDING:
                input = getClass().getClassLoader().getResourceAsStream("images/icons8_Record_32px_1.png");
                assert input != null;
                recButtonImage.setImage(new Image(input));
                break;
        }
    }

    @FXML
    protected void handleRecordButtonAction(MouseEvent event) {
        if (selectedInterfaceService.getSelectedInterface() != null) {
            // Toggles by current status: recording stops, and not recording starts with the typed
            // name. An empty name does nothing and shows no message, and any other status does
            // nothing.
            switch (selectedInterfaceService.getSelectedInterface().recorder.status) {
                case RECORDING:
                    selectedInterfaceService.getSelectedInterface().stopRecorder();
                    break;
                case NOT_RECORDING:
                    if (recordName.getText().isEmpty())
                        return;

                    String filename = recordName.getText();
                    selectedInterfaceService.getSelectedInterface().startRecorder(filename);
                    break;
            }
        }
    }

    @Override
    String getPageName() {
        return "Scenes";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        // The page is offered when the licence allows playback or recording.
        return options.playback || options.recording;
    }

    private PlayerTabController createNewPlayerTab(Player player) {
        // Player tabs show a graphic of a name label over a status image instead of text.
        Label label = new Label("Player " + player.id);
        label.setMaxWidth(235);
        label.setPadding(new Insets(1, 0, 0, 0));
        label.setStyle("-fx-text-fill: #FFFFFF; -fx-font-size: 12pt; -fx-font-weight: normal;");
        label.setTextAlignment(TextAlignment.CENTER);

        ImageView image = new ImageView();
        setImageStatus(player.status, image);

        BorderPane tabPane = new BorderPane();
        tabPane.setTop(label);
        tabPane.setCenter(image);
        tabPane.setMinHeight(100);

        // The factory comes from the application-wide injector on each call, giving each player
        // its own controller.
        PlayerTabControllerFactory playerTabControllerFactory = Main.getInjectorStatic().getInstance(PlayerTabControllerFactory.class);
        PlayerTabController controller = playerTabControllerFactory.create(player);
        Tab tab = controller.getTab();
        tab.setText("");
        tab.setGraphic(tabPane);

        tab.setStyle("fx-background-color: #041A54;");

        // The listener ignores the string and redraws from the player's status enum.
        ChangeListener<String> imageStatusListener = (observable, oldValue, newValue) -> setImageStatus(player.status, image);
        player.statusString.addListener(imageStatusListener);
        // the player outlives its tabs: the tab's image follows it only while the tab is in the pane
        tab.tabPaneProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null)
                player.statusString.removeListener(imageStatusListener);
        });

        return controller;
    }

    private void setImageStatus(Player.PlayerStatus status, ImageView imageView) {
        InputStream input;
        // Playing shows the stop icon and paused shows the play icon; any other status leaves the
        // image as it was, which for a new ImageView means empty.
        switch (status) {
            case PLAY:
                input = this.getClass().getClassLoader().getResourceAsStream("images/icons8_Stop_32px_1.png");
                assert input != null;
                imageView.setImage(new Image(input));
                break;
            case PAUSE:
                input = this.getClass().getClassLoader().getResourceAsStream("images/icons8_Play_32px_6.png");
                assert input != null;
                imageView.setImage(new Image(input));
                break;
        }
    }
}
