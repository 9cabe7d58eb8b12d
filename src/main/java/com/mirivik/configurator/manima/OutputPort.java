/*
 * Holds one output port's settings: a numeric id, the owning ManimaInterface fixed at
 * construction, LED type and colour order as JavaFX string properties, and an observable list of
 * integers for its mapping. UI bindings on these public fields follow each change.
 */
package com.mirivik.configurator.manima;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class OutputPort {
    public final ManimaInterface manimaInterface;
    int id;
    public SimpleStringProperty ledType = new SimpleStringProperty();
    public SimpleStringProperty colorOrder = new SimpleStringProperty();

    public ObservableList<Integer> mapping = FXCollections.observableArrayList();

    public OutputPort(int id, ManimaInterface manimaInterface) {
        this.id = id;
        this.manimaInterface = manimaInterface;
    }

    public int getId() {
        return id;
    }

    public String getLedType() {
        return ledType.getValue();
    }

    public void setledType(String ledType) {
        this.ledType.set(ledType);
    }

    public void setLedColorOrder(String colorOrder) {
        this.colorOrder.set(colorOrder);
    }

    public String getLedColorOrder() {
        return colorOrder.getValue();
    }

    /**
     * Replaces the contents in place rather than swapping the list object, so listeners bound to
     * mapping stay attached.
     */
    public void setMapping(ObservableList<Integer> map){
        mapping.clear();
        mapping.addAll(map);
    }


}
