/*
 * Page that waits for a loop effect to be applied to a player. It polls the interface for the
 * effect status every 1500 ms on a background executor and reacts to changes of the player's
 * loopEffectStatus property. The status string selects the view: working or null shows a spinner,
 * off or applied shows a success label and enables Finish, and error shows the player's error
 * message. The listener and the polling start in pageLoaded and stop in exitPage or nextPage.
 */
package com.mirivik.configurator.wizard.LoopEffect;

import com.jfoenix.controls.JFXSpinner;
import com.mirivik.configurator.manima.Player;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class EffectLoadingPage extends WizardPage {
    private HBox box;
    /**
     * Kept in a field so that exitPage and nextPage can remove the exact instance that pageLoaded
     * added.
     */
    private ChangeListener<String> onStatusChangeListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) -> onStatusChange(observable, oldValue, newValue);
    /**
     * Replaced by a new executor on every pageLoaded, because an executor that has been shut down
     * cannot accept new scheduled tasks.
     */
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private void onStatusChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (newValue == null) showSpinner();
        else {
            // A status string that matches no case leaves the view unchanged.
            switch (newValue) {
                case "Effect off":
                    LoadingReady();
                    break;
                case "Effect working":
                    showSpinner();
                    break;
                case "Effect applied":
                    LoadingReady();
                    break;
                case "Effect error":
                    showError();
                    break;
            }
        }
    }

    private final Player player;

    public EffectLoadingPage(final Player player) {
        super("Effect loading");
        this.player = player;
    }

    @Override
    public void pageLoaded() {
        LoopEffectWizard wizzard = (LoopEffectWizard) this.getWizard();
        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(true);
        player.loopEffectStatus.addListener(onStatusChangeListener);
        executor = Executors.newSingleThreadScheduledExecutor();
        // The task only calls getLoopEffectStatus; the view changes only through the
        // loopEffectStatus listener added above.
        Runnable task = () -> wizzard.manimaInterface.getLoopEffectStatus(wizzard.player.id);
        // Zero initial delay, then a run every 1500 ms until the executor is shut down.
        executor.scheduleAtFixedRate(task, 0, 1500, TimeUnit.MILLISECONDS);
    }

    @Override
    public void exitPage() {
        executor.shutdown();
        player.loopEffectStatus.removeListener(onStatusChangeListener);
    }

    private void LoadingReady() {
        if (box == null) box = new HBox(5);
        box.getChildren().clear();

        // Labels
        Label label = new Label("Effect applied");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);

        getWizard().setFinishButtonDisabled(false);
        // After success the user can only finish, because both Cancel and Previous are disabled.
        getWizard().setCancelButtonDisabled(true);
        getWizard().setPreviousButtonDisabled(true);
    }

    private void showSpinner() {
        if (box == null) box = new HBox(25);
        // getContent always calls this first, so the box is created here with 25 px spacing and
        // centred, and the other views keep that spacing and alignment.
        box.setAlignment(Pos.CENTER);
        box.getChildren().clear();

        JFXSpinner spinner = new JFXSpinner();
        box.getChildren().add(spinner);

        Label label = new Label("Applying effect");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);

    }

    private void showError() {
        if (box == null) box = new HBox(5);
        box.getChildren().clear();

        // Labels
        Label label = new Label("Error applying effect:");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);

        // The error text is read at the moment the error status arrives.
        box.getChildren().add(new Label(player.loopEffectErrorMsg.getValue()));

        getWizard().setFinishButtonDisabled(false);
        getWizard().setCancelButtonDisabled(true);
    }


    @Override
    public Parent getContent() {
        showSpinner();
        return box;
    }

    @Override
    public void nextPage() {

        // Stops listening and polling without calling the base nextPage.
        LoopEffectWizard wizzard = (LoopEffectWizard) this.getWizard();
        wizzard.player.loopEffectStatus.removeListener(onStatusChangeListener);
        executor.shutdown();
    }
}
