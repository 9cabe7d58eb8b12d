/*
 * Builds a Trigger from a JSON object whose keys may be lower-case or capitalised: name, channel
 * and executor.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class TriggerSerializer implements JsonDeserializer<Trigger> {

    @Override
    public Trigger deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {

        String name = null;
        Integer channel = null;
        String executor = null;
        JsonObject obj = json.getAsJsonObject();
        if (obj.has("name")) {
            name = obj.get("name").getAsString();
        }
        // Checked after the lower-case key, so when both appear the capitalised one wins; name a
        // together with Name b gives b.
        if (obj.has("Name")) {
            name = obj.get("Name").getAsString();
        }

        if (obj.has("channel")) {
            channel = obj.get("channel").getAsInt();
        }
        if (obj.has("Channel")) {
            channel = obj.get("Channel").getAsInt();
        }

        if (obj.has("executor")) {
            executor = obj.get("executor").getAsString();
        }
        if (obj.has("Executor")) {
            executor = obj.get("Executor").getAsString();
        }
        // A missing name or executor stays null, but a missing channel passes null into the
        // constructor, where setting the integer property unboxes it and throws
        // NullPointerException.
        Trigger trigger = new Trigger(name, channel, executor);

        return trigger;
    }

}
