/*
 * Tab page for updating the firmware of the selected device. Choosing a file enables the update
 * button. Clicking it starts the update on the selected interface with this controller as callback
 * target, and both buttons stay disabled until errorCallback or successCallback re-enables them.
 * While the page is active this controller is the updater's delegate for progress and status;
 * deactivation clears the delegate. On a device change, the two version listeners move from the
 * old device to the new one. Callbacks may arrive off the FX thread, so every UI change in them
 * goes through Platform.runLater.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.jfoenix.controls.JFXProgressBar;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaInterfaceUpdaterInterface;
import com.mirivik.configurator.services.ManimaInterfaceService;
import com.mirivik.configurator.services.SelectedInterfaceService;
import com.mirivik.configurator.wizard.BatchUpdate.BatchUpdateWizard;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import utils.RetentionFileChooser;

public class Updatecontroller extends TabPageController implements ManimaInterfaceUpdaterInterface {
    @FXML
    private Button button;
    @FXML
    private Button updatebutton;
    @FXML
    private TextField fileField;
    @FXML
    private Label versionLabel;
    @FXML
    private Label licenceLabel;
    @FXML
    private Label statusLabel;
    @FXML
    private Hyperlink hyperlink;
    @FXML
    private JFXProgressBar progressbar;
    @FXML
    private Button batchUpdateButton;

    private File selectedFile;


    private ManimaInterfaceService manimaInterfaceService;

    /**
     * Kept in fields so deviceChanged can remove the exact instances it added; a new lambda would
     * not match for removal.
     */
    ChangeListener<String> swVersionListener = (observable, oldValue, newValue)
            -> onSwVersionChanged(observable, oldValue, newValue);

    /**
     * Despite its name, this listener watches versionObsProperty and writes into licenceLabel.
     */
    ChangeListener<String> versionListener = (observable, oldValue, newValue)
            -> onVersionChanged(observable, oldValue, newValue);

    private void onVersionChanged(ObservableValue<? extends String> observableValue, String oldVersion, String newValue) {
        Platform.runLater(() -> {
            licenceLabel.setText(newValue);
        });
    }

    @Inject
    Updatecontroller(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService,
                     ManimaInterfaceService manimaInterfaceService, Maincontroller maincontroller) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.manimaInterfaceService = manimaInterfaceService;
        this.main = maincontroller;
        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/Update.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Registers this page's tab with the main controller, including its icon resource.
        main.configureTab(tab, "images/icons8_processor_50px.png", false,
                false, this, 300,
                false);
        button.setOnAction((event -> OnSelectFile()));
        updatebutton.setOnAction((event -> OnUpdateClick()));
        hyperlink.setOnAction((event -> OnLinkClick()));
        progressbar.setProgress(0);
        batchUpdateButton.setOnAction(event -> OnBatchUpdateClick());
    }

    @Override
    void pageActivated() {
        super.pageActivated();
        if (selectedInterfaceService.getSelectedInterface() != null
                && selectedInterfaceService.getSelectedInterface().updater != null) {
            // Clears any earlier delegate and attaches this page. It then copies the updater's
            // current status and progress, so an update already running is shown as it stands.
            selectedInterfaceService.getSelectedInterface().updater.setDelegate(null);
            selectedInterfaceService.getSelectedInterface().updater.setDelegate(this);
            statusLabel.setText(selectedInterfaceService.getSelectedInterface().updater.statusString);
            progressbar.setProgress(selectedInterfaceService.getSelectedInterface().updater.progress);
        }
    }

    @Override
    void pageDeactivated() {
        super.pageDeactivated();
        if (selectedInterfaceService.getSelectedInterface() != null) {
            if (selectedInterfaceService.getSelectedInterface().updater != null) {
                selectedInterfaceService.getSelectedInterface().updater.setDelegate(null);
            }
        }
    }

    @Override
    String getPageName() {
        return "Update";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions licenceOptions) {
        // The page is licensed only when the ETHFWUpdate option is set.
        return licenceOptions.ETHFWUpdate;
    }

    @Override
    void deviceChanged(ManimaInterface oldDevice, ManimaInterface newDevice, boolean enabled) {
        if (oldDevice != null) {
            oldDevice.getSettings().swVersionObsProperty().removeListener(swVersionListener);
            oldDevice.getSettings().versionObsProperty().removeListener(versionListener);
        }
        if (newDevice != null) {
            // Current values are written at once, because the listeners added below report only
            // later changes.
            versionLabel.setText(newDevice.getSettings().swVersionObsProperty().getValue());
            licenceLabel.setText(newDevice.getSettings().versionObsProperty().getValue());
            newDevice.getSettings().swVersionObsProperty().addListener(swVersionListener);
            newDevice.getSettings().versionObsProperty().addListener(versionListener);
        }
    }

    private void onSwVersionChanged(ObservableValue<? extends String> observableValue, String oldVersion, String newValue) {
        Platform.runLater(() -> {
            versionLabel.setText(newValue);
        });
    }

    void OnLinkClick() {
        // HostServices is read from the window's properties under the "hostServices" key, so it
        // has to be stored there before the link is clicked.
        HostServices hostServices = (HostServices) hyperlink.getScene().getWindow().getProperties().get("hostServices");
        hostServices.showDocument("https://www.vendor.example/support/update/");
    }

    void OnSelectFile() {
        Stage stage = (Stage) button.getScene().getWindow();
        selectedFile = RetentionFileChooser.showOpenDialog(stage);
        // Cancelling the dialog returns null, which clears the field and disables the update
        // button.
        if (selectedFile == null) {
            fileField.setText("");
            updatebutton.setDisable(true);
        } else {
            fileField.setText(selectedFile.getName());
            updatebutton.setDisable(false);
        }
    }

    void OnUpdateClick() {
        if (selectedFile == null) return;
        if (selectedInterfaceService.getSelectedInterface() != null) {
            // Passes this controller so the interface reports back through the callbacks below.
            selectedInterfaceService.getSelectedInterface().startUpdate(this, selectedFile);
        }
        updatebutton.setDisable(true);
        button.setDisable(true);
    }

    void OnBatchUpdateClick() {
        // The wizard is attached to the StackPane stored in the window properties under
        // "rootnode". It gets the selected interface and the full list of known interfaces.
        StackPane root = (StackPane) batchUpdateButton.getScene().getWindow().getProperties().get("rootnode");
        BatchUpdateWizard wizzard = new BatchUpdateWizard(root, selectedInterfaceService.getSelectedInterface(),
                manimaInterfaceService.manimaInterfaces);
        wizzard.show();
    }

    @Override
    public void errorCallback(String info) {
        Platform.runLater(() -> {
            // Failure re-enables both buttons, resets the bar to 0 and shows the reason in an
            // alert.
            updatebutton.setDisable(false);
            button.setDisable(false);
            progressbar.setProgress(0);
            Maincontroller.setAlertDialog("Update failed", info);
        });
    }

    @Override
    public void successCallback() {
        Platform.runLater(() -> {
            button.setDisable(false);
            updatebutton.setDisable(false);
            // Only success fills the bar completely, because updateProgress stops at 0.9.
            progressbar.setProgress(1);
        });
    }

    @Override
    public void updateProgress(double progress) {
        // Reported progress is scaled into 0 to 0.9 and left for successCallback to finish; 0.5
        // shows as 0.45, and 1.0 as 0.9.
        Platform.runLater(() -> progressbar.setProgress(progress * 0.9));
    }

    @Override
    public void setStatusString(String string) {
        Platform.runLater(() -> statusLabel.setText(string));
    }
}
