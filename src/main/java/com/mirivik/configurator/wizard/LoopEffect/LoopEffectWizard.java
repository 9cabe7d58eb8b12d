/*
 * Runs a three-page wizard that selects a loop effect for a player, sets its parameters and shows
 * it loading. The select page writes the chosen name into `effect` and sends it to the device
 * interface. The wizard closes itself when the selected device changes. On finish or cancel it may
 * set the player's loop effect back to "Default", depending on the player's status text.
 */
package com.mirivik.configurator.wizard.LoopEffect;

import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.Player;
import com.mirivik.configurator.wizard.Wizard;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.StackPane;

public class LoopEffectWizard extends Wizard {
    final Player player;
    final ManimaInterface manimaInterface;
    /**
     * Name of the chosen effect, written by SelectEffectPage.nextPage just before the effect is
     * sent.
     */
    String effect;

    /**
     * Kept in a field so that the same listener instance can be removed when the dialog closes.
     */
    private ChangeListener<ManimaInterface> onDeviceChangedListener =
    (ObservableValue<? extends ManimaInterface> observable, ManimaInterface oldValue, ManimaInterface newValue) -> {
        onDeviceChange(observable, oldValue, newValue);
    };

    public LoopEffectWizard(StackPane root, 
    Player player, ManimaInterface manimaInterface,SimpleObjectProperty<ManimaInterface> currentlySelected) {
        super(root, "Set loop effect", new SelectEffectPage(manimaInterface,player), new EffectParametersPage(player),
                new EffectLoadingPage(player));
        this.player = player;
        this.manimaInterface = manimaInterface;

        currentlySelected.addListener(onDeviceChangedListener);
        // Removing the listener on close stops later device selections from reaching a wizard that
        // is no longer shown.
        setOnDialogClosed(event -> currentlySelected.removeListener(onDeviceChangedListener));
    }
       private void onDeviceChange (ObservableValue<? extends ManimaInterface> observable, ManimaInterface oldValue, ManimaInterface newValue)
       {
            closeAllListeners();
            // The close is deferred with Platform.runLater, so it runs on the JavaFX thread after
            // the current change notification has finished.
            Platform.runLater(this::close);
       }


    @Override
    public void finish() {
        super.finish();
        System.out.println("Finished");
        // Remove all listeners
        closeAllListeners();

        

        // A null status skips both the check and the reset.
        if(player.loopEffectStatus.getValue() != null)
        {
            // On finish the effect is reset to "Default" only when the status reads "Effect
            // error"; any other status keeps the applied effect.
            if (player.loopEffectStatus.getValue().equals("Effect error")) manimaInterface.setLoopEffect(player.id, "Default",null);

        }
        close();
    }

    @Override
    public void cancel() {
        super.cancel();

        if(player.loopEffectStatus.getValue() != null)
        {
            // On cancel an effect that is already running is reset to "Default", so cancelling
            // undoes an effect that was sent earlier.
            if (player.loopEffectStatus.getValue().equals("Effect working")) 
            {
                manimaInterface.setLoopEffect(player.id, "Default", null);
            }
        }
      
        
        System.out.println("Cancelled");
        close();
    }
}
