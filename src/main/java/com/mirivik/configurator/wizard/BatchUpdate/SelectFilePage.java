/*
 * Second page of the batch update wizard: lets the user pick an update file and passes it to the
 * wizard when moving on. Next stays disabled until a file is chosen.
 */
package com.mirivik.configurator.wizard.BatchUpdate;

import com.jfoenix.controls.JFXButton;
import com.mirivik.configurator.wizard.WizardPage;

import java.io.File;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import utils.RetentionFileChooser;

public class SelectFilePage extends WizardPage
{
  private VBox box;

  private File selectedFile;

  @Override
  protected void pageLoaded()
  {
    // Next is disabled on every load and is enabled only by onSelectFile.
    getWizard().setNextButtonDisabled(true);
    getWizard().setFinishButtonDisabled(true);
  }

  @Override
  protected void exitPage()
  {

  }

  public SelectFilePage()
  {
    super("Select interfaces to update");

    BatchUpdateWizard wizzard = (BatchUpdateWizard) getWizard();

    rebuildVbox();
  }

  void rebuildVbox()
  {
    if (box == null)
    {
      box = new VBox(5);
    }
    box.getChildren().clear();
    Label label = new Label("Select update file");
    label.setStyle("-fx-font: 18 arial;");
    box.getChildren().add(label);
    TextField fileField = new TextField();
    fileField.setDisable(true);
    JFXButton button = new JFXButton("Select File");

    button.getStyleClass().add("button-background-secondary");
    box.getChildren().addAll(fileField, button);
    button.setOnAction(event -> onSelectFile(fileField));
  }

  void onSelectFile(TextField fileField)
  {
    // The file dialog is owned by the window that holds this page.
    Stage stage = (Stage) fileField.getScene().getWindow();
    selectedFile = RetentionFileChooser.showOpenDialog(stage);
    // Cancelling the dialog gives null, which clears the field and disables Next again.
    if (selectedFile == null)
    {
      fileField.setText("");
      getWizard().setNextButtonDisabled(true);
    }
    else
    {
       fileField.setText(selectedFile.getName());
       getWizard().setNextButtonDisabled(false);
    }
  }

  @Override
  protected Parent getContent()
  {
    rebuildVbox();
    return this.box;
  }

  @Override
  protected void nextPage()
  {
    // Without a file, the page stays where it is.
    if (selectedFile == null)
    {
      return;
    }
    BatchUpdateWizard wizzard = (BatchUpdateWizard) getWizard();
    // Stored on the wizard before moving on, so RunUpdatePage can read it.
    wizzard.selectedFile = selectedFile;
    super.nextPage();
  }
}
