/*
 * Represents a scene of channel values, per-channel enable flags, a channel-toggles flag and
 * colour strings, with a Gson deserializer that builds it from JSON, value equality and a copy
 * method. The JSON arrays Value, EnableChannel and Colors fill the lists Values, EnableChannel and
 * RgbValue in element order.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class Scene {
    public String Name;
    public ArrayList<Integer> Values;
    public ArrayList<Boolean> EnableChannel;
    public boolean ChannelToggles;
    public ArrayList<String> RgbValue;

    /**
     * Stores the given lists by reference, not as copies; a null channelToggles throws when it is
     * unboxed into the primitive field.
     */
    Scene(String name, ArrayList<Integer> values, ArrayList<Boolean> enableChannel, Boolean channelToggles,ArrayList<String> rgbValue){
        Name=name;
        Values=values;
        EnableChannel=enableChannel;

        ChannelToggles=channelToggles;
        RgbValue=rgbValue;
    }

    static class SceneJsonDeSerializer implements JsonDeserializer<Scene> {
        @Override
        public Scene deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            JsonObject jsonObject = json.getAsJsonObject();

            ArrayList<Integer> values = new ArrayList<>();
            // Each missing array key leaves an empty list rather than null, so later code can
            // iterate without null checks.
            if (  jsonObject.has("Value") ) {
                jsonObject.getAsJsonArray("Value").forEach( (jsonElement ) -> values.add(jsonElement.getAsInt())   );
            }

            ArrayList<Boolean> enable = new ArrayList<>();
            if (  jsonObject.has("EnableChannel") ) {
                jsonObject.getAsJsonArray("EnableChannel").forEach( (jsonElement ) -> enable.add(jsonElement.getAsBoolean())   );
            }

            ArrayList<String> colors = new ArrayList<>();
            if (  jsonObject.has("Colors") ) {
                jsonObject.getAsJsonArray("Colors").forEach( (jsonElement ) -> colors.add(jsonElement.getAsString())   );
            }

            // Name falls back to an empty string when absent, but ChannelToggles has no fallback:
            // if the key is missing, get returns null and getAsBoolean throws
            // NullPointerException.
            Scene final_scene = new Scene(
                        jsonObject.has("Name") ? jsonObject.get("Name").getAsString():"",
                        values,
                        enable,
                        jsonObject.get("ChannelToggles").getAsBoolean(),
                        colors
            );

            return final_scene;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Scene scene = (Scene) o;
        return
                Objects.equals(Name, scene.Name) &&
                Objects.equals(Values, scene.Values) &&
                Objects.equals(EnableChannel, scene.EnableChannel) &&
                Objects.equals(ChannelToggles, scene.ChannelToggles) &&

                Objects.equals(RgbValue, scene.RgbValue);
    }

    /**
     * RgbValue is left out of the hash; scenes that are equal still hash alike, and scenes
     * differing only in colours simply collide.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Name, Values, EnableChannel, ChannelToggles);
    }

    /**
     * The constructor shares this scene's lists, so each is then replaced with a fresh copy; the
     * elements are immutable Integer, Boolean and String values, so edits to the copy's lists
     * never reach this scene. Each list must be non-null.
     */
    public Scene clone(){
        Scene newScene = new Scene(this.Name,this.Values,this.EnableChannel,this.ChannelToggles,this.RgbValue);
        newScene.Values = new ArrayList<>(this.Values);
        newScene.EnableChannel = new ArrayList<>(this.EnableChannel);

        newScene.RgbValue = new ArrayList<>(this.RgbValue);
        return newScene;
    }
}
