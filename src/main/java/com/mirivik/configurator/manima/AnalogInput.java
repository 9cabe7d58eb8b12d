/*
 * Models the analog input block: a mode, a universe, an offset and an observable list of
 * AnalogChannel entries. Each setter writes into a JavaFX property so bound views update.
 */
package com.mirivik.configurator.manima;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class AnalogInput {
    
    public enum AnalogInputMode{
        ANALOG_INPUT_MODE_DISABLED("Disabled"),
        ANALOG_INPUT_MODE_FUNCTIONS("Functions"),
        ANALOG_INPUT_MODE_LED_INPUT("LED data");
        
        private String displayName;

        private AnalogInputMode(String displayName){
            this.displayName = displayName;
        }

        @Override
        public String toString(){
            return displayName;
        }
        
    }
    
    AnalogInputMode mode;

    public SimpleStringProperty modeString = new SimpleStringProperty();
    public SimpleIntegerProperty universe = new SimpleIntegerProperty();
    public SimpleIntegerProperty offset = new SimpleIntegerProperty();
    
    public ObservableList<AnalogChannel> channels = FXCollections.observableArrayList();
    
    public String getExecutorName(){
        return "Analog ports";
    }

    /**
     * Writes the display text before the enum field, so modeString reflects the last mode set
     * here. A null mode throws NullPointerException before either field changes.
     */
    public void setMode(AnalogInputMode mode){
        modeString.set(mode.toString());
        this.mode = mode;
    }

    public void setUniverse(int universe){
        this.universe.set(universe);
    }

    public void setOffset(int offset){
        this.offset.set(offset);
    }

    
}
