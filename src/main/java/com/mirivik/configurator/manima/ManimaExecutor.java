/*
 * Keeps the triggers of a named executor in an observable list, so a JavaFX view bound to it
 * updates on add and clear.
 */
package com.mirivik.configurator.manima;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ManimaExecutor {

    public ObservableList<Trigger> triggerList;
    String name;
    public ManimaExecutor( String name) {
        triggerList = FXCollections.observableArrayList();
        this.name = name;
    }

    public void addTrigger(Trigger trigger) {
        triggerList.add(trigger);
    }

    public void clearTriggers() {
        triggerList.clear();
    }

    /**
     * Returns the highest trigger channel, or -1 when the list is empty; channels 2, 5 and 3 give
     * 5.
     */
    public int maximumChannel() {
        int channel = -1;
        for (Trigger trigger : triggerList ) {
            if (channel < trigger.channel.get())
                channel = trigger.channel.get();
        }
        return channel;
    }

}
