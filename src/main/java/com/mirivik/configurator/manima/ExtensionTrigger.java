/*
 * Pairs a command with the parameter name it applies to, both held in JavaFX string properties. A
 * Gson deserializer reads both from JSON, and a comparator orders triggers by parameter name, then
 * by command.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Comparator;

import javafx.beans.property.SimpleStringProperty;

public class ExtensionTrigger {
    
    public SimpleStringProperty command = new SimpleStringProperty();
    public SimpleStringProperty parameterName = new SimpleStringProperty();
    
    public ExtensionTrigger(String command, String parameterName){
        this.command.set(command);
        this.parameterName.set(parameterName);
    }
    
    static class ExtensionTriggerJsonDeSerializer implements JsonDeserializer<ExtensionTrigger>{

        @Override
        public ExtensionTrigger deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            // Both "command" and "parameter" are required: a missing key makes get return null and
            // getAsString throw a NullPointerException.
            return new ExtensionTrigger(
                    jsonObject.get("command").getAsString(),
                    jsonObject.get("parameter").getAsString()
            );
        }
        
    }
    
    public static class ExtensionTriggerComparator implements Comparator<ExtensionTrigger>{

        @Override
        public int compare(ExtensionTrigger o1, ExtensionTrigger o2) {
            // Uses natural String ordering, which is case-sensitive: "Speed" sorts before "level"
            // because uppercase letters precede lowercase ones. Equal names fall back to comparing
            // the commands.
            if(o1.parameterName.get().compareTo(o2.parameterName.get())!=0){
                return o1.parameterName.get().compareTo(o2.parameterName.get());
            }else{
                return o1.command.get().compareTo(o2.command.get());
            }
        }
        
    }
    
}
