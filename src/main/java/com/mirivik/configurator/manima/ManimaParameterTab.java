/*
 * Holds one tab of the parameter table, with a name, an icon string and a priority, and builds it
 * from JSON through its nested deserializer.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;

import javafx.beans.property.SimpleStringProperty;

/**
 * Represents a Tab of the Parameter Table, containing the Tab´s name, icon and priority
 */
public class ManimaParameterTab implements Serializable {

    public String Name;
    public String Icon;
    public int priority;

    public ManimaParameterTab(String name, String Icon, int priority){
        this.Name = name;
        this.Icon = Icon;
        this.priority = priority;
    }

    public SimpleStringProperty nameProperty(){
        // Returns a new property holding Name as it is at call time; editing that property does
        // not change Name.
        return new SimpleStringProperty(Name);
    }

    static class ParameterCategoryJsonDeSerializer implements JsonDeserializer<ManimaParameterTab> {

        @Override
        public ManimaParameterTab deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Name, Icon and Priority must all be present, and Priority must be a number.
            return new ManimaParameterTab(json.getAsJsonObject().get("Name").getAsString(), json.getAsJsonObject().get("Icon").getAsString(), json.getAsJsonObject().get("Priority").getAsInt());
        }
    }

}
