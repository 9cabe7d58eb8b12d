/*
 * Shows the device's loop effects as radio buttons, with the player's current effect preselected,
 * and sends the selected effect when Next is pressed. After that the page waits for the first of
 * two player signals: a change to the parameter list or the parameters-ready flag turning true.
 * Whichever signal arrives first removes both listeners. It then moves to the parameters page when
 * the list is non-empty, or straight to "Effect loading" otherwise. The listeners are attached in
 * pageLoaded and detached in exitPage.
 */
package com.mirivik.configurator.wizard.LoopEffect;

import com.jfoenix.controls.JFXRadioButton;
import com.mirivik.configurator.manima.LoopParameter;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.Player;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class SelectEffectPage extends WizardPage {

    private VBox box;
    // These radio buttons are the options
    private ArrayList<RadioButton> effects = new ArrayList<RadioButton>();
    /**
     * Groups the effect buttons so that only one can be selected; any selection change enables
     * Next.
     */
    private ToggleGroup options = new ToggleGroup();

    /**
     * The listeners are held in fields so that the same instances can be removed in exitPage,
     * nextPage and the signal handlers.
     */
    private ListChangeListener<String> effectListChangeListener = (ListChangeListener.Change <? extends String> c) -> onChanged(c);

    private ListChangeListener<LoopParameter> onParameterListChangedListener =
    (ListChangeListener.Change <? extends LoopParameter> c) -> {
        onParametersLoaded(c);
    };
    
    private ChangeListener<Boolean> onParametersReadyChangeListener =
    (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
        onParametersReady(observable, oldValue, newValue);
    };

    /**
     * Rebuilds every button from the whole loopEffectsList rather than from the change's contents,
     * then redraws the box.
     */
    private void onChanged(ListChangeListener.Change<? extends String> c) {
        effects.clear();
        // The cast means this page works only inside a LoopEffectWizard.
        LoopEffectWizard wizzard = (LoopEffectWizard) this.getWizard();

        wizzard.manimaInterface.loopEffectsList.forEach(s -> {
            JFXRadioButton rbutton = new JFXRadioButton(s);
            rbutton.setToggleGroup(options);

            // Preselecting a button fires the toggle listener, so Next becomes enabled without a
            // click.
            if (s.equals(player.loopEffect.getValue())) {
                rbutton.setSelected(true);
            }

            effects.add(rbutton);
        });

        rebuildVbox();

    }

    private final ManimaInterface manimaInterface;
    private final Player player;

    @Override
    protected void pageLoaded() {

        manimaInterface.loopEffectsList.addListener(effectListChangeListener);
        player.loopEffectsparametersReady.addListener(onParametersReadyChangeListener);
        player.newLoopEffectsparametersList.addListener(onParameterListChangedListener);
        // Both buttons start disabled; Next is enabled by the toggle listener once an effect is
        // selected.
        this.getWizard().setNextButtonDisabled(true);
        this.getWizard().setFinishButtonDisabled(true);
    }

    @Override
    protected void exitPage() {
        manimaInterface.loopEffectsList.removeListener(effectListChangeListener);
        player.loopEffectsparametersReady.removeListener(onParametersReadyChangeListener);
        player.newLoopEffectsparametersList.removeListener(onParameterListChangedListener);
    }

    public SelectEffectPage(final ManimaInterface manimaInterface,final Player player) {
        super("Select effect");
        this.player = player;
        this.manimaInterface = manimaInterface;

        // Asks the device for its effects; the buttons appear when loopEffectsList changes and
        // effectListChangeListener fires.
        manimaInterface.getAllLoopEffects();

        // Any change of selection, including the preselection in onChanged, enables Next.
        options.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle oldToggle, Toggle newToggle) {
                getWizard().setNextButtonDisabled(false);
            }
        });
    }

    /**
     * Reuses one VBox, clearing it and adding the title and the current buttons on each call.
     */
    void rebuildVbox() {
        if (this.box == null) {
            this.box = new VBox(5);
        }
        this.box.getChildren().clear();

        Label label = new Label("Select effect");

        label.setStyle("-fx-font: 18 arial;");

        box.getChildren().add(label);

        // Add the input if there is any
        if (effects != null) {
            (this.effects).forEach(radioButton -> this.box.getChildren().add(radioButton));
        }

    }

    @Override
    protected Parent getContent() {
        // Rebuild the vbox so we can get the user input
        this.rebuildVbox();
        return this.box;
    }

    /**
     * Does not call super.nextPage; navigation is left to the parameter listeners, which fire
     * after the device responds.
     */
    @Override
    protected void nextPage() {
        // With no selection, nothing is sent and the page stays where it is.
        if (this.options.getSelectedToggle() != null) {
            // Apply the selected effect to the player
            LoopEffectWizard wizzard = (LoopEffectWizard) this.getWizard();

             // Stops rebuilding the buttons while the page waits for the player's response to the
             // selection.
             wizzard.manimaInterface.loopEffectsList.removeListener(effectListChangeListener);

            wizzard.effect = ((RadioButton) this.options.getSelectedToggle()).getText();

            wizzard.manimaInterface.setLoopEffect(wizzard.player.id, wizzard.effect,null);
        }
    }

     private void onParametersLoaded(ListChangeListener.Change<? extends LoopParameter> c) {
     
        // Both listeners are removed so that only the first signal navigates; the ready flag
        // cannot trigger a second move.
        player.newLoopEffectsparametersList.removeListener(onParameterListChangedListener);
        player.loopEffectsparametersReady.removeListener(onParametersReadyChangeListener);

        // For example, a list of two parameters goes to the parameters page, while an empty list
        // goes to "Effect loading".
        if (c.getList().size() > 0) {
            // This effect has parameters, go to the next page
            super.nextPage();
        } else {
            super.navTo("Effect loading");
        }
    }

    private void onParametersReady(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
    {
        // Only do something with the ready signal is good
         if (newValue) {
            LoopEffectWizard wizzard = (LoopEffectWizard) this.getWizard();
            // The selected effect doesnt have any parameters
            wizzard.player.newLoopEffectsparametersList.removeListener(onParameterListChangedListener);
            wizzard.player.loopEffectsparametersReady.removeListener(onParametersReadyChangeListener);
            super.navTo("Effect loading");
        }
    }
}
