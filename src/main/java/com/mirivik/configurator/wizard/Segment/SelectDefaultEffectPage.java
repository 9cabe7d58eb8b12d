/*
 * Wizard page that lists the device interface's segment effects as radio buttons in one toggle
 * group. When moving on, it stores the chosen effect as the segment's default effect. A list
 * listener on the effect list rebuilds the buttons while the page is shown; it is added in
 * pageLoaded and removed in both exitPage and nextPage. Next stays disabled until an effect is
 * selected, unless the segment already has a default effect.
 */
package com.mirivik.configurator.wizard.Segment;

import com.jfoenix.controls.JFXRadioButton;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaSegment;
import com.mirivik.configurator.manima.SegmentEffect;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class SelectDefaultEffectPage extends WizardPage {
    private VBox box;
    private ArrayList<JFXRadioButton> effects = new ArrayList<>();
    private ToggleGroup options = new ToggleGroup();
    private ListChangeListener<SegmentEffect> effectListChangeListener = this::onChanged;
    private final ManimaInterface manimaInterface;
    private final ManimaSegment segment;

    private void onChanged(ListChangeListener.Change<? extends SegmentEffect> change) {
        reloadEffects();
    }

    /**
     * Makes a fresh radio button per effect, carrying the effect as user data. It preselects the
     * button whose name equals the current default effect's name, so matching is by name rather
     * than by identity.
     */
    private void reloadEffects() {
        this.effects.clear();

        manimaInterface.segmentEffectsList.forEach(s -> {
            JFXRadioButton rbutton = new JFXRadioButton(s.Name);
            rbutton.setToggleGroup(options);
            rbutton.setUserData(s);
            if (segment.DefaultEffect != null && s.Name.equals(segment.DefaultEffect.Name)) {
                rbutton.setSelected(true);
            }
            effects.add(rbutton);
        });
        rebuildVbox();
    }

    @Override
    protected void pageLoaded() {
        // The listener is added before the first load so that effects arriving later also produce
        // buttons.
        this.manimaInterface.segmentEffectsList.addListener(this.effectListChangeListener);
        reloadEffects();

        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(true);
        if (segment.DefaultEffect != null)
            getWizard().setNextButtonDisabled(false);
    }

    @Override
    protected void exitPage() {
        this.manimaInterface.segmentEffectsList.removeListener(this.effectListChangeListener);
    }

    public SelectDefaultEffectPage(SimpleObjectProperty<ManimaInterface> manimaObserver, ManimaSegment segment) {
        super("Select default effect");
        this.segment = segment;
        this.manimaInterface = manimaObserver.get();
        this.manimaInterface.getAllSegmentEffects();

        // Any change of selection enables Next. nextPage still ignores the click when nothing is
        // selected.
        this.options.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle oldToggle, Toggle newToggle) {
                getWizard().setNextButtonDisabled(false);
            }
        });
    }

    void rebuildVbox() {
        if (this.box == null)
            box = new VBox(5);
        // Cleared and refilled so that the box holds only the heading and the current buttons.
        this.box.getChildren().clear();

        Label label = new Label("Select effect");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);


        if (this.effects != null) {
            this.effects.forEach(radioButton -> {
                this.box.getChildren().add(radioButton);
            });
        }
    }

    @Override
    protected Parent getContent() {
        rebuildVbox();
        return box;
    }

    @Override
    protected void nextPage() {
        // Does nothing without a selection. The segment's default effect is replaced only when it
        // is unset or the chosen name differs. Re-choosing the same effect therefore keeps the
        // existing object and the parameter values already on it.
        if (options.getSelectedToggle() != null) {
            SegmentWizard wizzard = (SegmentWizard) getWizard();
            wizzard.manimaInterface.segmentEffectsList.removeListener(this.effectListChangeListener);

            SegmentEffect newEffect = (SegmentEffect) options.getSelectedToggle().getUserData();
            if (segment.DefaultEffect == null) {
                segment.DefaultEffect = (SegmentEffect) options.getSelectedToggle().getUserData();
            } else if (!newEffect.Name.equals(segment.DefaultEffect.Name)) {
                segment.DefaultEffect = (SegmentEffect) options.getSelectedToggle().getUserData();
            }
            super.nextPage();
        }
    }
}
