/*
 * Holds a trigger's name, channel and executor as JavaFX properties and orders triggers by
 * channel, then by name.
 */
package com.mirivik.configurator.manima;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class Trigger implements Comparable<Trigger> {
    public Trigger(String name, Integer channel,String executor) {
        this.name.set(name);
        this.channel.set(channel);
        this.executor.set(executor);
    }
    /**
     * Concatenates the property objects themselves, so each part shows the property's own toString
     * rather than a bare value.
     */
    public String toString() {
        return "{name: " + name + ", channel: " + channel + ", executor: " + executor + "}";
    }
    public SimpleStringProperty name = new SimpleStringProperty();
    public SimpleIntegerProperty channel = new SimpleIntegerProperty();
    public SimpleStringProperty executor = new SimpleStringProperty();


    /**
     * Equal channels fall back to comparing names: channels 3 and 5 put 3 first, and two triggers
     * on channel 2 named a and b put a first.
     */
    @Override
    public int compareTo(Trigger trigger) {
        if (this.channel.getValue().equals(trigger.channel.getValue())) {
            return this.name.get().compareTo(trigger.name.get());
        } else {
            return Integer.compare(this.channel.get(), trigger.channel.get());
        }
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public void setChannel(int channel) {
        this.channel.set(channel);
    }

    public void setExecutor(String executor) {
        this.executor.set(executor);
    }
}
