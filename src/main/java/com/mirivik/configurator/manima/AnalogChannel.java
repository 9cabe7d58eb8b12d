/*
 * Holds one analog channel's id and its electrical mode, and mirrors the mode as display text in a
 * JavaFX string property for binding.
 */
package com.mirivik.configurator.manima;

import javafx.beans.property.SimpleStringProperty;

public class AnalogChannel {
    
    public enum AnalogChannelMode{
        V_0_10("0 - 10V"),
        MA_4_20("4 - 20mA");
        
        private String displayName;

        private AnalogChannelMode(String displayName){
            this.displayName = displayName;
        }

        @Override
        public String toString(){
            return displayName;
        }
        
        /**
         * Matches a display name case-insensitively, so "4 - 20MA" gives MA_4_20. Unknown text
         * throws IllegalArgumentException rather than returning null.
         */
        public static AnalogChannelMode getEnum(String value){
            for(AnalogChannelMode v : values())
                if(v.displayName.equalsIgnoreCase(value)) return v;
            throw new IllegalArgumentException();
        }
        
    }
    
    public int id;
    AnalogChannelMode mode;

    public SimpleStringProperty modeString = new SimpleStringProperty();
        
    public void setMode(AnalogChannelMode mode){
        modeString.set(mode.toString());
        this.mode = mode;
    }
}
