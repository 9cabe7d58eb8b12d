/*
 * Holds an entry with icon, name and action strings, built from a JSON object by the nested
 * deserializer.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ManimaAction {

    public String icon,name,action;
    
    ManimaAction(String icon, String name, String action) {
        this.icon = icon;
        this.name = name;
        this.action = action;
    }

    static class ManimaActionDeSerializer implements JsonDeserializer<ManimaAction> {
        @Override
        public ManimaAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            // Keys are lowercase and all three are required; a missing one makes get return null,
            // and the call then throws NullPointerException.
            return new ManimaAction( jsonObject.get("icon").getAsString(),
                                     jsonObject.get("name").getAsString(),
                                     jsonObject.get("action").getAsString());
        }
    }
    
}
