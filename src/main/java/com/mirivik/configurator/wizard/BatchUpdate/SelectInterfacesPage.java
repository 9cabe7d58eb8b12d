/*
 * First page of the batch update wizard: shows a checkbox for each known interface, with the
 * interface stored as the checkbox's user data. The interface the wizard was opened for starts
 * checked. Every change to a checkbox re-checks whether Next should be enabled. On Next, the
 * checked interfaces are copied into the wizard's list.
 */
package com.mirivik.configurator.wizard.BatchUpdate;

import com.jfoenix.controls.JFXCheckBox;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;

import javafx.collections.ObservableMap;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class SelectInterfacesPage extends WizardPage
{
  private VBox box;
  private ArrayList<JFXCheckBox> interfaceCheckboxes = new ArrayList<>();

  @Override
  protected void pageLoaded()
  {
    // Next is enabled when at least one box is checked, which includes the one checked in advance.
    getWizard().setNextButtonDisabled(!checkNextButtonEnabled());
    getWizard().setFinishButtonDisabled(true);
  }

  @Override
  protected void exitPage()
  {

  }

  /**
   * True when at least one checkbox is checked. For example, with no boxes checked the count is 0,
   * so it returns false and Next stays disabled.
   */
  protected boolean checkNextButtonEnabled()
  {
    int counter = 0;
    for (JFXCheckBox rb : interfaceCheckboxes)
    {
      if (rb.isSelected())
      {
        counter ++;
      }
    }

    if(counter > 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public SelectInterfacesPage(ManimaInterface selectedInterface, ObservableMap<String, ManimaInterface> manimaInterfaces)
  {
    super("Select interfaces to update");

    interfaceCheckboxes.clear();

    BatchUpdateWizard wizzard = (BatchUpdateWizard) getWizard();

    // The checkboxes follow the map's value order.
    manimaInterfaces.values().forEach(manimaInterface ->
                               {
                                 JFXCheckBox rbutton = new JFXCheckBox((String)manimaInterface.getSettings().macAddressObsProperty().get() +
                                                                       " - "+(String)manimaInterface.getSettings().versionObsProperty().get() +
                                                                       " - "+(String)manimaInterface.getSettings().nameObsProperty().get());
                                 // The user data holds the interface, so nextPage can recover it
                                 // from the checkbox.
                                 rbutton.setUserData(manimaInterface);
                                 interfaceCheckboxes.add(rbutton);
                                 // Checks the box for the interface the wizard was opened with.
                                 if (manimaInterface.equals(selectedInterface))
                                 {
                                   rbutton.setSelected(true);
                                 }
                                 // Enables or disables Next on every check or uncheck.
                                 rbutton.selectedProperty().addListener((observable, oldValue, newValue) -> getWizard().setNextButtonDisabled(!checkNextButtonEnabled()));
                               });

    rebuildVbox();
  }

  void rebuildVbox()
  {
    if (box == null)
    {
      box = new VBox(5);
    }
    // The same checkbox nodes are added again after clearing, so a node never has two parents and
    // their checked states survive a rebuild.
    box.getChildren().clear();
    Label label = new Label("Select interfaces to update");
    label.setStyle("-fx-font: 18 arial;");
    box.getChildren().add(label);
    if (interfaceCheckboxes != null)
    {
      interfaceCheckboxes.forEach(checkbox -> box.getChildren().add(checkbox));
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
    if (checkNextButtonEnabled())
    {
      BatchUpdateWizard wizzard = (BatchUpdateWizard) getWizard();
      // Cleared first so that going back and changing the choice replaces the old list rather than
      // adding to it.
      wizzard.interfaces.clear();
      for (JFXCheckBox interfaceCheckbox : interfaceCheckboxes)
      {
        if(interfaceCheckbox.isSelected())
        {
          wizzard.interfaces.add((ManimaInterface)interfaceCheckbox.getUserData());
        }
      }
      super.nextPage();
    }
  }
}
