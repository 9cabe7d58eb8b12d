/*
 * Represents an extension device, known by MAC address and mode, and exposes JavaFX observable
 * strings for display. The deserializer turns a JSON byte array into a colon-separated hex MAC and
 * parses the mode name. Once an interface is attached through setInterface, nameObserver follows
 * that interface's name property through a listener. Replacing or clearing the interface removes
 * the listener from the old one.
 */
package com.mirivik.configurator.manima;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ManimaExtension {

    public enum ExtensionMode {
        FULL,
        MONITOR
    }

    public ExtensionMode mode;
    public ManimaInterface manimaInterface;
    public String MacAddress;
    /**
     * Set only in the constructor, so a later assignment to MacAddress does not show here.
     */
    public SimpleStringProperty macObserver = new SimpleStringProperty();
    public SimpleStringProperty nameObserver = new SimpleStringProperty(null);
    public ObservableList<ExtensionTrigger> Extensiontriggers;


    public ManimaExtension(String macAddress, ExtensionMode mode) {
        this.Extensiontriggers = FXCollections.observableArrayList();
        this.MacAddress = macAddress;
        macObserver.set(macAddress);
        this.mode = mode;
    }

    /**
     * Builds a new property on each call, so a holder of an earlier result does not see later mode
     * changes.
     */
    public ObservableStringValue modeObsProperty() {
        return new SimpleStringProperty(this.mode.toString());
    }

    public ObservableStringValue macAddressObsProperty() { return this.macObserver; }

    public ObservableStringValue nameObsProperty() { return this.nameObserver; }

    ChangeListener<String> nameChangeListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
           nameObserver.set(newValue);
        }
    };

    public void setInterface(ManimaInterface manimaInterface) {
        // Removing the listener first stops the previous interface's name edits from reaching this
        // extension.
        if (this.manimaInterface != null)
            this.manimaInterface.getSettings().nameObsProperty().removeListener(nameChangeListener);
        this.manimaInterface = manimaInterface;
        if(this.manimaInterface != null) {
            // Copies the current name before listening, because the listener fires only on later
            // changes; with a null interface, nameObserver keeps its last value.
            nameObserver.set(this.manimaInterface.getSettings().nameObsProperty().get());
            this.manimaInterface.getSettings().nameObsProperty().addListener(nameChangeListener);
        }
    }

    static class ManimaExtensionJsonDeSerializer implements JsonDeserializer<ManimaExtension> {
        @Override
        public ManimaExtension deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            GsonBuilder builder = new GsonBuilder();
            builder.create();
            StringBuilder macString = new StringBuilder();
            JsonObject jsonObject = json.getAsJsonObject();
            if (jsonObject.has("MACAddress")) {
                JsonArray macArray = jsonObject.get("MACAddress").getAsJsonArray();

                int i = 0;
                for (JsonElement aMacArray : macArray) {
                    if (i > 0)
                        macString.append(":");

                    // Each element is written as two uppercase hex digits, joined by colons, so
                    // [0, 26, 255] gives "00:1A:FF"; without "MACAddress" the address is an empty
                    // string.
                    macString.append(String.format("%02X", aMacArray.getAsInt()));
                    i++;
                }

            }
            return new ManimaExtension(macString.toString() ,
                    ExtensionMode.valueOf(jsonObject.get("Mode").getAsString().toUpperCase()));
        }
    }
}
