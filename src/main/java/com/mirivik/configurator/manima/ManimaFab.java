/*
 * Holds a name and an action name, built from a JSON object by the nested deserializer.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ManimaFab {

    public String name, action;
    
    ManimaFab(String name,
              String action){
        this.name = name;
        this.action = action;
    }

    static class FabJsonDeSerializer implements JsonDeserializer<ManimaFab> {
        @Override
        public ManimaFab deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            // Reads the capitalised keys "Name" and "ActionName", unlike the lowercase keys of
            // ManimaAction; a missing key makes get return null, and the call then throws
            // NullPointerException.
            return new ManimaFab(jsonObject.get("Name").getAsString(),
                    jsonObject.get("ActionName").getAsString());
        }
    }
}
