/*
 * Page with one radio button per ExtensionMode value, all in a single toggle group. On finish it
 * writes the selected mode into the owning RegisterExtensionWizard. Next stays disabled because
 * this is the last page. Finish is enabled once a mode is selected, checked both on load and by
 * the selection listener.
 */
package com.mirivik.configurator.wizard.Extension;

import com.jfoenix.controls.JFXRadioButton;
import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class SelectExtensionModePage extends WizardPage {

    private VBox box;
    /**
     * Filled once in the constructor in the enum's declaration order; rebuildVbox reuses these
     * same button instances every time.
     */
    private ArrayList<RadioButton> extensionModeRadioButtons = new ArrayList<RadioButton>();
    private ToggleGroup options = new ToggleGroup();

    @Override
    protected void pageLoaded() {
        // Next is always off here; Finish depends on whether a mode is already selected, e.g. when
        // the user comes back to this page.
        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(options.getSelectedToggle() == null);
    }

    @Override
    protected void exitPage() {

    }

    public SelectExtensionModePage() {
        super("Select extension mode");
        extensionModeRadioButtons.clear();
        for (ManimaExtension.ExtensionMode mode: ManimaExtension.ExtensionMode.values()) {
            JFXRadioButton rbutton = new JFXRadioButton(mode.toString());
            rbutton.setToggleGroup(options);
            rbutton.setUserData(mode);
            extensionModeRadioButtons.add(rbutton);
        }

        rebuildVbox();

        options.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle oldToggle, Toggle newToggle) {
                // Registered once in the constructor, so getWizard() must return the owner by the
                // time the user first picks a mode.
                SelectExtensionModePage.this.getWizard().setFinishButtonDisabled(false);
            }
        });
    }

    void rebuildVbox() {
        if(box == null) box = new VBox(5);
        // Cleared first so that repeated calls from getContent do not add the label and buttons
        // twice.
        box.getChildren().clear();

        // Labels
        Label label = new Label("Select extension mode");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);

        // RadioButton
        if(extensionModeRadioButtons != null) {
            extensionModeRadioButtons.forEach(radioButton -> {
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
            // The cast requires the owner to be a RegisterExtensionWizard; the mode comes from the
            // button's user data, set to its enum value in the constructor.
            RegisterExtensionWizard wizzard = (RegisterExtensionWizard) this.getWizard();
            wizzard.mode = (ManimaExtension.ExtensionMode) ((RadioButton) options.getSelectedToggle()).getUserData();
        }
        super.finish();
    }
}
