/*
 * Describes one button of a dialog and reads it from JSON through a Gson deserializer, where only
 * the button name is required.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;

public class DialogButton implements Serializable {
    public String name;
    public String actionName;
    public boolean previous;

    DialogButton(String name, String actionName, boolean previous){
        this.name = name;
        this.actionName = actionName;
        this.previous = previous;
    }
    
    static class DialogButtonJsonDeSerializer implements JsonDeserializer<DialogButton>{

        @Override
        public DialogButton deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            // If "Name" is absent, get returns null and getAsString throws a NullPointerException.
            // A missing "Action" yields null and a missing "Previous" yields false.
            return new DialogButton(
                jsonObject.get("Name").getAsString(),
                (jsonObject.has("Action") ? jsonObject.get("Action").getAsString() : null),
                (jsonObject.has("Previous") ? jsonObject.get("Previous").getAsBoolean() : false)
            );
        }
        
    }
    
}
