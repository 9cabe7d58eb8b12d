/*
 * Represents one numbered DMX port with a mode, a universe and a dimming flag held in JavaFX
 * properties. The id is fixed at construction and appears in the executor name.
 */
package com.mirivik.configurator.manima;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class DmxPort {
    
    public enum DmxMode {
        DMX_OFF,DMX_MASTER,DMX_SLAVE,DMX_INPUTSOURCE
    }
    
    DmxMode mode;
    int id;

    public SimpleStringProperty modeString = new SimpleStringProperty();
    public SimpleIntegerProperty universe = new SimpleIntegerProperty();
    public SimpleBooleanProperty dimming = new SimpleBooleanProperty();

    public DmxPort(int id){
        this.id = id;
    }
    
    public int getId(){return id;}
    
    public String getExecutorName(){
        return "DMX port "+id;
    }

    public DmxMode getMode(){
        return mode;
    }

    public void setMode(DmxMode mode){
        // modeString receives the enum constant name, such as DMX_SLAVE, because DmxMode does not
        // override toString.
        modeString.set(mode.toString());
        this.mode = mode;
    }
    
    public void setUniverse(int universe){
        this.universe.set(universe);
    }
    
    public void setDimmingEnabled(boolean enabled){
        dimming.set(enabled);
    }
}
