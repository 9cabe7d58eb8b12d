/*
 * Holds the observable state of one player, identified by an id given at construction: file name,
 * play or pause status, repeat count, boot and sync flags, and a loop effect with its parameter
 * lists, status, error text and ready flag. Each setter writes one JavaFX property or list, so UI
 * bindings on these public fields see each change. Loop effect parameters are kept in two separate
 * lists, current and new, and each setter replaces its list's whole contents.
 */
package com.mirivik.configurator.manima;

import java.util.ArrayList;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Player {
    public enum PlayerStatus{
        PAUSE,
        PLAY
    }
    public SimpleStringProperty filename = new SimpleStringProperty();
    public SimpleStringProperty statusString = new SimpleStringProperty();
    /**
     * Plain field, not a property; setStatus writes it together with statusString, so assigning it
     * directly leaves the two out of step.
     */
    public PlayerStatus status = PlayerStatus.PAUSE;

    public SimpleIntegerProperty repeats = new SimpleIntegerProperty();
    public SimpleBooleanProperty startAtBoot = new SimpleBooleanProperty();
    public SimpleBooleanProperty syncPlayback = new SimpleBooleanProperty();

    public SimpleStringProperty loopEffect = new SimpleStringProperty();

    public int id;

    public ObservableList<LoopParameter> newLoopEffectsparametersList = FXCollections.observableArrayList();
    public ObservableList<LoopParameter> currentLoopEffectsparametersList = FXCollections.observableArrayList();
    public SimpleStringProperty loopEffectErrorMsg = new SimpleStringProperty();
    public SimpleStringProperty loopEffectStatus = new SimpleStringProperty();
    public SimpleBooleanProperty loopEffectsparametersReady = new SimpleBooleanProperty();

    public Player(int id){
        this.id=id;
    }
    public void setFilename(String filename){
        this.filename.set(filename);
    };
    public void setStatus(PlayerStatus status) {
        this.status = status;
        statusString.set(status.toString());
    };
    public void setRepeats(Integer repeats){
        this.repeats.set(repeats);
    };
    public void setStartAtBoot(Boolean startAtBoot){
        this.startAtBoot.set(startAtBoot);
    };
    public void setSyncPlayback(Boolean syncPlayback){
        this.syncPlayback.set(syncPlayback);
    };
    public void setLoopEffect(String effect){
        this.loopEffect.set(effect);
    };

    /**
     * setAll puts the given elements into the existing list, so listeners bound to it stay
     * attached; an empty argument clears it.
     */
    public void setCurrentLoopEffectParameters(ArrayList<LoopParameter> parameters){
        this.currentLoopEffectsparametersList.setAll(parameters);
    }

    public void setNewLoopEffectParameters(ArrayList<LoopParameter> parameters){
        this.newLoopEffectsparametersList.setAll(parameters);
    }

    public void setLoopEffectStatus(String status){
        this.loopEffectStatus.set(status);
    }

    public void setLoopEffectError(String status){
        this.loopEffectErrorMsg.set(status);
    }

    public void setLoopeffectParametersReady(Boolean ready){
        this.loopEffectsparametersReady.set(ready);
    }
}
