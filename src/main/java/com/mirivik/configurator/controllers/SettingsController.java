/*
 * Settings tab for the selected device: edits its name, sets global dimming, and reboots it or
 * resets it to factory defaults. Guice constructs it; the constructor loads Settings.fxml with
 * itself as controller, and initialize registers the tab and wires the name field and buttons.
 * deviceChanged moves the name and dimming listeners from the old interface to the new one and
 * enables the slider only when the licence allows both LED output and global dimming. Name and
 * dimming edits are sent through one scheduler after short debounces, and while the page is active
 * the same scheduler polls the dimming level every 500 ms.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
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
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public class SettingsController extends TabPageController {
  /**
   * One single-thread scheduler shared by the name debounce, the dimming debounce and the dimming
   * poll, so their tasks run one at a time.
   */
  ScheduledExecutorService executor;
  /**
   * Periodic dimming poll, started by pageActivated and cancelled on deactivation or device
   * change.
   */
  ScheduledFuture<?> updateDimmingTask;
  /**
   * Pending name send, replaced on each edit.
   */
  ScheduledFuture<?> scheduledTask;
  /**
   * Pending dimming send, replaced on each slider step.
   */
  ScheduledFuture<?> scheduledTask2;
  /**
   * Listeners are kept in fields so the same instances can later be removed from an old interface
   * or from the slider.
   */
  ChangeListener<String> nameChangeListener =
      (observable, oldValue, newValue) ->
          onNameChanged(observable, (String) oldValue, (String) newValue);
  ChangeListener<String> nameTextfieldChangeListener =
      (observable, oldValue, newValue) ->
          onNameTextfieldChanged(observable, (String) oldValue, (String) newValue);
  ChangeListener<Number> dimmingchangelistener =
      (observable, oldValue, newValue) ->
          onDimmingchanged(observable, (Number) oldValue, (Number) newValue);
  ChangeListener<Number> dimmingSliderChangeListener =
      (observable, oldValue, newValue) ->
          onDimmingSliderChanged(observable, (Number) oldValue, (Number) newValue);
  @FXML TextField nameTextBox;
  @FXML Slider dimmingSlider;
  @FXML Label dimmingValueLabel;
  @FXML Button factoryDefaultButton;
  @FXML Button rebootButton;

  //Règle de constructeur avec injection
  @Inject
  SettingsController(
      FXMLLoader fxmlLoader,
      SelectedInterfaceService selectedInterfaceService,
      Maincontroller maincontroller) {
    // main must be set before load, because load runs initialize, which calls main.configureTab.
    this.selectedInterfaceService = selectedInterfaceService;
    this.main = maincontroller;

    try {
      fxmlLoader.setController(this);
      fxmlLoader.setLocation(getClass().getResource("/fxml/Settings.fxml"));
      fxmlLoader.load();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    super.initialize(location, resources);
    //Chargement de l'image symbole de Réglages dans l'onglet
    main.configureTab(tab, "images/icons8_Settings_32px.png", false, false, this, 200, false);
    // Created in initialize, which runs inside the constructor, so it exists before pageActivated
    // or any text edit schedules on it.
    executor = Executors.newSingleThreadScheduledExecutor();

    nameTextBox.textProperty().addListener(nameTextfieldChangeListener);

    rebootButton.setOnAction(
        actionEvent -> {
          if (selectedInterfaceService.getSelectedInterface() != null) {
            selectedInterfaceService.getSelectedInterface().rebootDevice();
          }
        });

    //Si on clique sur réinitialiser en configuration de base
    factoryDefaultButton.setOnAction(
        actionEvent -> {
          resetFactoryDefaults();
        });
  }

  //Pop up qui s'affiche au click de réinitialiser en configuration de base avec message et bouton oui/non
  private void resetFactoryDefaults() {
    // The dialog is attached to the StackPane stored under "rootnode" in the window's properties;
    // overlay clicks do not close it, so only Yes or No dismisses it, and only Yes sends the
    // reset.
    StackPane root =
        (StackPane)
            factoryDefaultButton.getScene().getWindow().getProperties().get("rootnode");
    JFXDialogLayout content = new JFXDialogLayout();
    JFXDialog dialog = new JFXDialog(root, content, JFXDialog.DialogTransition.CENTER);
    dialog.setOverlayClose(false);
    content.setHeading(new Text("This will reset the device to factory defaults. Are you sure?"));
    HBox actionParent = new HBox();
    actionParent.setAlignment(Pos.CENTER);

    HBox hBox = new HBox();
    hBox.setSpacing(10);
    hBox.setAlignment(Pos.CENTER);

    JFXButton buttonYes = new JFXButton("Yes");
    buttonYes.setOnAction(
        event -> {
          if (selectedInterfaceService.getSelectedInterface() != null) {
            selectedInterfaceService.getSelectedInterface().resetDeviceToFactoryDefaults();
          }
          dialog.close();
        });
    buttonYes.getStyleClass().add("button-background-secondary");

    JFXButton buttonNo = new JFXButton("No");
    buttonNo.setOnAction(event -> dialog.close());
    buttonNo.getStyleClass().add("button-text-secondary");

    // No is added first, so it sits to the left of Yes.
    hBox.getChildren().addAll(buttonNo, buttonYes);
    content.getChildren().addAll(hBox);
    content.setPadding(new Insets(10, 10, 10, 10));
    dialog.show();
  }

  @Override
  String getPageName() {
    return "Settings";
  }

  @Override
  boolean getLicenceForPage(LicenceOptions o) {
    return o.naming;
  }

  @Override
  void deviceChanged(
      ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {
    if (oldInterface != null) {
      oldInterface.getSettings().nameObsProperty().removeListener(nameChangeListener);
      oldInterface.getSettings().dimmingObsProperty().removeListener(dimmingchangelistener);
    }
    // The poll's method reference bound the interface that was selected when it was scheduled, so
    // it must stop on a device switch; cancel(true) also interrupts a poll in progress.
    if (updateDimmingTask != null) {
      updateDimmingTask.cancel(true);
    }
    if (newInterface != null) {
      if (newInterface.getSettings().getLicenceOptions().led_output
          && newInterface.getSettings().getLicenceOptions().globaldimming) {
        // Requests a fresh level, then seeds the slider and label from the cached one; the label
        // shows 0.75 as "75.0%".
        newInterface.getGlobalDimming();
        newInterface.getSettings().dimmingObsProperty().addListener(dimmingchangelistener);
        dimmingSlider.setDisable(false);
        dimmingSlider.setValue(newInterface.getSettings().dimmingObsProperty().get());
        dimmingValueLabel.setText(
            newInterface.getSettings().dimmingObsProperty().get() * 100.0f + "%");
        // Removing before adding keeps exactly one registration however many devices are switched
        // to.
        dimmingSlider.valueProperty().removeListener(dimmingSliderChangeListener);
        dimmingSlider.valueProperty().addListener(dimmingSliderChangeListener);
      } else {
        // The slider listener is detached first, so forcing the slider to 1.0 sends no dimming
        // command.
        dimmingSlider.valueProperty().removeListener(dimmingSliderChangeListener);
        dimmingSlider.setDisable(true);
        dimmingValueLabel.setText("100%");
        dimmingSlider.setValue(1.0);
      }
      // setText fires the text field listener, which returns without sending when the text already
      // equals the selected interface's name.
      newInterface.getSettings().nameObsProperty().addListener(nameChangeListener);
      nameTextBox.setText(newInterface.getSettings().nameObsProperty().getValue());
    }
  }

  //Déclenche le changement de nom
  private void onNameChanged(
      ObservableValue<? extends String> observable, String oldValue, String newValue) {
    // Only a name different from the field's text is copied in.
    if (!newValue.equals(nameTextBox.getText())) {
      nameTextBox.setText(newValue);
    }
  }

  //Evenement Ecoute des changements dans la zone text de changement de nom
  private void onNameTextfieldChanged(
      ObservableValue<? extends String> observable, String oldValue, String newValue) {
    // Text equal to the device's current name is ignored. Otherwise each edit cancels the previous
    // pending send and waits 1000 ms, so typing a name sends only its final text.
    if (newValue == null) return;
    if (selectedInterfaceService.getSelectedInterface() != null)
      if (newValue.equals(
          selectedInterfaceService.getSelectedInterface().getSettings().nameObsProperty().getValue()))
        return;

    //attends un certain temps avant d'envoyer la commande change name
    if (scheduledTask != null) {
      scheduledTask.cancel(false);
    }
    // The device is captured now, so the delayed send goes to the interface that was selected when
    // the edit was made.
    ManimaInterface device = selectedInterfaceService.getSelectedInterface();
    Runnable task =
        () -> {
          if (device != null) device.setName(newValue);
        };
    scheduledTask = executor.schedule(task, 1000, TimeUnit.MILLISECONDS);
  }

  //Déclenche le changement de valeurs de dimmer
  private void onDimmingchanged(
      ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    // The label shows the rounded percent, e.g. 0.456 gives round(45.6) = 46%; the slider follows
    // only when the user is not dragging it, so the thumb does not jump mid-drag.
    if (newValue == null) return;
    Platform.runLater(
        () -> dimmingValueLabel.setText(Math.round((newValue.floatValue() * 100)) + "%"));
    if (!dimmingSlider.isValueChanging()) {
      dimmingSlider.setValue(newValue.floatValue());
    }
  }

  //Evenement Ecoute des changements du slider de dimming
  private void onDimmingSliderChanged(
      ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    if (newValue == null) return;
    // Snaps to steps of 0.05 by rounding value*20: 0.73 gives round(14.6) = 15, so 0.75.
    float l_newValue = (float) Math.round(newValue.floatValue() * 20) / 20;
    float l_oldValue = (float) Math.round(oldValue.floatValue() * 20) / 20;
    if (selectedInterfaceService.getSelectedInterface() != null) {
      float device_value =
          (float)
                  Math.round(
                      selectedInterfaceService
                              .getSelectedInterface()
                              .getSettings()
                              .dimmingObsProperty()
                              .get()
                          * 20)
              / 20;
      // Nothing is sent when the snapped value equals the device's snapped level or the previous
      // position's, so moves within one step and slider updates caused by the device are dropped.
      if ((Float.compare(l_newValue, device_value)) == 0) return;
      if ((Float.compare(l_newValue, l_oldValue)) == 0) return;
    }
    // Cancels the last pending send and sends the new level after 15 ms, so a fast drag collapses
    // into fewer commands.
    if (scheduledTask2 != null) {
      scheduledTask2.cancel(false);
      scheduledTask2 = null;
    }

    Runnable task = () -> selectedInterfaceService.getSelectedInterface().setGlobalDimming(l_newValue);
    scheduledTask2 = executor.schedule(task, 15, TimeUnit.MILLISECONDS);
  }

  @Override
  void pageActivated() {
    // Starts the 500 ms dimming poll only when the selected interface's licence has global
    // dimming.
    if (selectedInterfaceService.getSelectedInterface() != null) {
      if (selectedInterfaceService
          .getSelectedInterface()
          .getSettings()
          .getLicenceOptions()
          .globaldimming) {
        updateDimmingTask =
            executor.scheduleAtFixedRate(
                selectedInterfaceService.getSelectedInterface()::getGlobalDimming,
                0,
                500,
                TimeUnit.MILLISECONDS);
      }
    }
    super.pageActivated();
  }

  @Override
  void pageDeactivated() {
    // Stops the poll but keeps the executor, so a later activation schedules on the same one.
    if (updateDimmingTask != null) {
      updateDimmingTask.cancel(true);
    }
    super.pageDeactivated();
  }
}
