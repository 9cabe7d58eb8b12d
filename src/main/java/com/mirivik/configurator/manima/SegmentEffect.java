/*
 * Represents a named effect with an observable list of parameters, plus Gson adapters that read
 * and write it as an object with Name and a Params array. Each adapter builds its own Gson with
 * the matching SegmentEffectParameter adapter and converts each parameter through it, keeping
 * array order.
 */
package com.mirivik.configurator.manima;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SegmentEffect {
    public String Name;
    public ObservableList<SegmentEffectParameter> parameters;


    public SegmentEffect(String Name, ArrayList<SegmentEffectParameter> parameters) {
        this.Name = Name;
        // observableList wraps the given list rather than copying it, so a change made through
        // either reference shows in both.
        this.parameters = FXCollections.observableList(parameters);
    }


    static class SegmentEffectJsonDeSerializer implements JsonDeserializer<SegmentEffect> {

        @Override
        public SegmentEffect deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // A fresh Gson is built on each call so that each nested parameter object goes through
            // its own adapter.
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(SegmentEffectParameter.class, new SegmentEffectParameter.SegmentEffectParameterJsonDeSerializer());
            Gson gson = builder.create();

            JsonObject jsonObject = json.getAsJsonObject();


            ArrayList<SegmentEffectParameter> parameterList = new ArrayList<>();

            // Without Params the effect gets an empty parameter list; Name has no such fallback
            // and must be present.
            if (jsonObject.has("Params")) {
                JsonArray jsonParameters = jsonObject.get("Params").getAsJsonArray();

                jsonParameters.forEach(jsonElement -> parameterList.add(gson.fromJson(jsonElement, SegmentEffectParameter.class)));
            }
            SegmentEffect final_effect = new SegmentEffect(jsonObject.get("Name").getAsString(),parameterList);

            return final_effect;
        }
    }

    static class SegmentEffectJsonSerializer implements JsonSerializer<SegmentEffect> {

        @Override
        public JsonElement serialize(SegmentEffect src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            object.addProperty("Name", src.Name);

            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(SegmentEffectParameter.class, new SegmentEffectParameter.SegmentEffectParameterJsonSerializer());
            Gson gson = builder.create();

            JsonArray parameters = new JsonArray();
            // Params is always written, as an empty array when there are no parameters, so the
            // deserializer's has check finds it.
            for (SegmentEffectParameter parameter : src.parameters) {
                JsonElement paramObject = gson.toJsonTree(parameter);

                parameters.add(paramObject);
            }
            object.add("Params", parameters);

            return object;
        }


    }
}
