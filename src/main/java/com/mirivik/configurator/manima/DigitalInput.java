/*
 * Models the digital input pins as an on/off mode whose display text, "Disabled" or "Enabled", is
 * copied into a JavaFX property for binding.
 */
package com.mirivik.configurator.manima;

import javafx.beans.property.SimpleStringProperty;

public class DigitalInput {

    public enum DigitalInputMode {
        DIGITAL_INPUT_MODE_DISABLED("Disabled"),
        DIGITAL_INPUT_MODE_FUNCTIONS("Enabled");

        private String displayName;

        private DigitalInputMode(String displayName){
            this.displayName = displayName;
        }

        @Override
        public String toString(){
            return displayName;
        }

    }

    DigitalInputMode mode;

    public SimpleStringProperty modeString = new SimpleStringProperty();

    public String getExecutorName(){
        return "Digital pins";
    }

    /**
     * A null mode throws before either field changes, because toString is called first.
     */
    public void setMode(DigitalInputMode mode){
        modeString.set(mode.toString());
        this.mode = mode;
    }

}
