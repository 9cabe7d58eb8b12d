/*
 * Page that shows one radio button per extension in a shared observable list and records the
 * chosen extension in the owning ExtensionWizard when the user leaves through Next or Finish.
 * While the page is shown it listens to the list, and every change rebuilds both the buttons and
 * the layout, so the choices follow the list as it changes. The selection listener enables Next
 * when the wizard has a following page and Finish otherwise. This lets the same page serve both
 * the one-page deregister wizard and the two-page register wizard.
 */
package com.mirivik.configurator.wizard.Extension;

import com.jfoenix.controls.JFXRadioButton;
import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class SelectExtensionPage extends WizardPage {

    private VBox box;
    private final ManimaInterface manimaInterface;
    private final ObservableList<ManimaExtension> extensions;
    private ArrayList<RadioButton> extensionRadioButtons = new ArrayList<RadioButton>();
    private ToggleGroup options = new ToggleGroup();
    /**
     * Kept in a field so that exitPage can remove the same instance; a new method reference would
     * not match the one that was added.
     */
    private ListChangeListener<ManimaExtension> extensionChangeListener = this::onChanged;

    private void buildRadioButtons() {
        // Rebuilt from scratch on each call. The label is the MAC address, followed by ' - ' and
        // the name from the extension's interface settings when that interface is set.
        extensionRadioButtons.clear();
        extensions.forEach(
                extension -> {
                    String text = extension.MacAddress;
                    if(extension.manimaInterface != null) text =text + " - " + extension.manimaInterface.getSettings().nameObsProperty().get();
                    JFXRadioButton rbutton = new JFXRadioButton(text);
                    rbutton.setToggleGroup(options);
                    rbutton.setUserData(extension);
                    extensionRadioButtons.add(rbutton);
                }
        );
    }

    private void onChanged(ListChangeListener.Change<? extends ManimaExtension> change) {
        buildRadioButtons();
        rebuildVbox();
    }

    @Override
    protected void pageLoaded() {
        // Added on each load so the list only drives rebuilds while this page is the one being
        // shown.
        extensions.addListener(extensionChangeListener);
        buildRadioButtons();
        rebuildVbox();
        // Both buttons stay off until a toggle is picked; the selection listener then enables one
        // of them.
        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(true);
    }

    @Override
    protected void exitPage() {
        manimaInterface.extensions.removeListener(extensionChangeListener);
    }

    public SelectExtensionPage(ManimaInterface manimaInterface, ObservableList<ManimaExtension> extensions) {
        super("Select extension");
        this.manimaInterface = manimaInterface;
        this.extensions = extensions;

        options.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle oldToggle, Toggle newToggle) {
                // hasNextPage decides which button this page controls: Next in the two-page
                // RegisterExtensionWizard, Finish in the one-page DeRegisterExtensionWizard.
                if(SelectExtensionPage.this.getWizard().hasNextPage())
                    SelectExtensionPage.this.getWizard().setNextButtonDisabled(false);
                else
                    SelectExtensionPage.this.getWizard().setFinishButtonDisabled(false);
            }
        });
    }

    void rebuildVbox() {
        if(box == null) box = new VBox(5);
        box.getChildren().clear();

        Label label = new Label("Select extension");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);

        // RadioButton
        if(extensionRadioButtons == null || extensionRadioButtons.isEmpty()) {
            // Shown when the list is empty, so the page is not blank; nothing can be selected, so
            // Next and Finish stay off.
            box.getChildren().add(new Label("No extensions found"));
        } else {
            extensionRadioButtons.forEach(radioButton -> {
                box.getChildren().add(radioButton);
            });
        }
    }


    @Override
    protected Parent getContent() {
        rebuildVbox();
        return box;
    }

    @Override
    protected void finish() {
        if (options.getSelectedToggle() != null) {
            ExtensionWizard wizzard = (ExtensionWizard) this.getWizard();
            // The user data holds the ManimaExtension set in buildRadioButtons; with no selection,
            // the wizard's field keeps whatever value it had before.
            wizzard.manimaExtension = (ManimaExtension) ((RadioButton) options.getSelectedToggle()).getUserData();
        }
        super.finish();
    }

    @Override
    protected void nextPage() {
        // Same store as in finish, because in the two-page wizard this page is left through Next
        // rather than Finish.
        if (options.getSelectedToggle() != null) {
            ExtensionWizard wizzard = (ExtensionWizard) this.getWizard();
            wizzard.manimaExtension = (ManimaExtension) ((RadioButton) options.getSelectedToggle()).getUserData();
        }
        super.nextPage();
    }
}
