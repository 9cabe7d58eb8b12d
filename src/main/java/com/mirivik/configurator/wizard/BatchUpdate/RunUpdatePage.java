/*
 * Final page of the batch update wizard: starts an update on every selected interface and shows a
 * progress bar and status label for each. Each update reports through its own UpdateListener,
 * which applies progress, status and result on the JavaFX thread. When every listener has become
 * ready, the page enables Finish. The rows built in pageLoaded are placed in a scrollable list by
 * rebuildVbox.
 */
package com.mirivik.configurator.wizard.BatchUpdate;

import com.jfoenix.controls.JFXProgressBar;
import com.mirivik.configurator.manima.ManimaInterfaceUpdaterInterface;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;

public class RunUpdatePage extends WizardPage
{
  private VBox box;

  private ArrayList<VBox> interfaceUpdateStatus = new ArrayList<>();

  private ArrayList<UpdateListener> updateListeners = new ArrayList<>();

  @Override
  protected void pageLoaded()
  {
    // All four buttons are disabled while the updates run. Only Finish is re-enabled later, by the
    // ready listeners below.
    getWizard().setNextButtonDisabled(true);
    getWizard().setFinishButtonDisabled(true);
    getWizard().setCancelButtonDisabled(true);
    getWizard().setPreviousButtonDisabled(true);
    // Cleared so that rows from an earlier load are not shown again.
    interfaceUpdateStatus.clear();

    BatchUpdateWizard wizzard = (BatchUpdateWizard) getWizard();
    // One row per interface picked on SelectInterfacesPage, in the order they were picked.
    wizzard.interfaces.forEach(manimaInterface ->
                               {
                                 VBox box = new VBox();
                                 box.setSpacing(10);
                                 JFXProgressBar progressBar = new JFXProgressBar();
                                 progressBar.setMinWidth(450);
                                 progressBar.setMinHeight(10);
                                 Label statusLabel = new Label();
                                 // Row title is "MAC - version - name", the same text as the
                                 // checkboxes on SelectInterfacesPage.
                                 Label nameLabel =
                                         new Label((String)manimaInterface.getSettings().macAddressObsProperty().get() +
                                                   " - "+(String)manimaInterface.getSettings().versionObsProperty().get() +
                                                   " - "+(String)manimaInterface.getSettings().nameObsProperty().get());
                                 box.getChildren().addAll(nameLabel, progressBar, statusLabel);

                                 UpdateListener listener = new UpdateListener(progressBar, statusLabel);
                                 updateListeners.add(listener);
                                 // enable finish once every update has reported back
                                 listener.ready.addListener((observable, oldValue, newValue) ->
                                                            {
                                                              // Counts the listeners that are ready and compares
                                                              // the count with the number of interfaces. For
                                                              // example, with three interfaces, two ready gives 2
                                                              // and Finish stays disabled; the third gives 3 and
                                                              // enables it.
                                                              int counter = 0;
                                                              for (UpdateListener updateListener : updateListeners)
                                                              {
                                                                if (updateListener.ready.get())
                                                                {
                                                                  counter++;
                                                                }
                                                              }
                                                              if (counter == wizzard.interfaces.size())
                                                              {
                                                                wizzard.setFinishButtonDisabled(false);
                                                              }
                                                            });

                                 // Starts the update right away with the file chosen on
                                 // SelectFilePage. Its callbacks go to this row's listener.
                                 manimaInterface.startUpdate(listener, wizzard.selectedFile);
                                 interfaceUpdateStatus.add(box);
                               });
    rebuildVbox();
  }

  /**
   * Update callbacks may arrive off the JavaFX thread, so every UI change is posted with
   * Platform.runLater. ready turns true once the update ends, whether it succeeded or failed.
   */
  static class UpdateListener implements ManimaInterfaceUpdaterInterface
  {
    JFXProgressBar progressBar;
    Label statusLabel;
    SimpleBooleanProperty ready = new SimpleBooleanProperty(false);
    UpdateListener(JFXProgressBar progressBar, Label statusLabel)
    {
      this.progressBar = progressBar;
      this.statusLabel = statusLabel;
    }

    @Override
    public void errorCallback(String error)
    {
      Platform.runLater(() ->
      {
        // A failed update shows its error in red and resets its bar to 0. It still counts as
        // ready, so Finish can be enabled even when some updates failed.
        statusLabel.setText(error);
        statusLabel.setTextFill(Paint.valueOf("red"));
      });
      Platform.runLater(() -> ready.set(true));
      Platform.runLater(() -> progressBar.setProgress(0));
    }

    @Override
    public void successCallback()
    {
      Platform.runLater(() -> ready.set(true));
      Platform.runLater(() ->
      {
        // Only success fills the bar completely.
        progressBar.setProgress(1.0);
        statusLabel.setTextFill(Paint.valueOf("green"));
      });
    }

    @Override
    public void updateProgress(double progress)
    {
      // Progress is scaled to at most 90 percent. A reported 1.0 shows 0.9 until successCallback
      // sets 1.0.
      Platform.runLater(() -> progressBar.setProgress(progress*0.9));
    }

    @Override
    public void setStatusString(String text)
    {
      Platform.runLater(() -> statusLabel.setText(text));
    }
  }

  @Override
  protected void exitPage()
  {
  }

  /**
   * Always false; Finish is enabled by the ready listeners in pageLoaded instead.
   */
  protected boolean checkFinishButtonEnabled()
  {
    return false;
  }

  public RunUpdatePage()
  {
    super("Updating interfaces");
  }

  void rebuildVbox()
  {
    // The same box is reused and refilled, so getContent always returns one node.
    if (box == null)
    {
      box = new VBox(5);
    }
    box.getChildren().clear();
    Label label = new Label("Updating interfaces");
    label.setStyle("-fx-font: 18 arial;");
    box.getChildren().add(label);

    // Create scrollbar
    VBox updateBox = new VBox(25);
    ScrollPane scrollPane = new ScrollPane();
    scrollPane.setMinHeight(250);
    scrollPane.setMinWidth(500);
    scrollPane.setFitToWidth(true);
    scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    scrollPane.setContent(updateBox);
    scrollPane.setPadding(new Insets(25));

    if (interfaceUpdateStatus != null)
    {
      // Adds the status rows built in pageLoaded under the title.
      updateBox.getChildren().addAll(interfaceUpdateStatus);
    }
    box.getChildren().add(scrollPane);
  }

  @Override
  protected Parent getContent()
  {
    rebuildVbox();
    return this.box;
  }
}
