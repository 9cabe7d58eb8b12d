/*
 * Holds a named header row of the parameter table, its fab entries and four flags saying which
 * table columns it shows. The deserializer accepts either a plain string, which gives a category
 * with that name, no fabs and all columns shown, or an object with Name, Fabs and optional column
 * rules.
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

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Represents a Header Element in the Parameter Table, containing said Header Element´s name and child Parameters
 */
public class ManimaParameterCategory implements Serializable {

    public String Name;
    public ArrayList<ManimaFab> fabs = new ArrayList<>();

    /**
     * All four columns are shown unless a constructor or the deserializer turns them off.
     */
    public boolean showValueColumn = true;
    public boolean showNameColumn = true;
    public boolean showRemarksColumn = true;
    public boolean showActionHandlersColumn = true;

    /**
     * Leaves fabs empty and every column shown.
     */
    public ManimaParameterCategory(String name){
        this.Name = name;
    }

    /**
     * Keeps a reference to the given fabs list itself rather than making a copy.
     */
    public ManimaParameterCategory(String name, boolean showValueColumn, boolean showNameColumn, boolean showRemarksColumn, boolean showActionHandlersColumn, ArrayList<ManimaFab> fabs){
        this.Name = name;
        this.fabs = fabs;
        this.showValueColumn = showValueColumn;
        this.showNameColumn = showNameColumn;
        this.showRemarksColumn = showRemarksColumn;
        this.showActionHandlersColumn = showActionHandlersColumn;
    }

    static class ParameterCategoryJsonDeSerializer implements JsonDeserializer<ManimaParameterCategory> {

        @Override
        public ManimaParameterCategory deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // A bare string is taken as the category name only.
            if (json.isJsonObject()) {
                JsonObject obj = json.getAsJsonObject();
                ArrayList<ManimaFab> fabs = new ArrayList<>();

                // get fab data
                JsonArray arr = obj.getAsJsonArray("Fabs");
                // The object must carry a Fabs array; its elements are parsed in order with the
                // fab deserializer.
                Gson gson = new GsonBuilder().registerTypeAdapter(ManimaFab.class, new ManimaFab.FabJsonDeSerializer()).create();
                arr.forEach(jsonElement -> fabs.add(gson.fromJson(jsonElement, ManimaFab.class)));

                // extract category column hiding rules
                boolean showValueColumn = true;
                boolean showNameColumn = true;
                boolean showRemarksColumn = true;
                boolean showActionHandlersColumn = true;

                // OnlyValueColumn takes precedence: true shows only the value column, false shows
                // all four, and hideColumnBitmap is then ignored even if present.
                if (obj.has("OnlyValueColumn")) {
                    if (obj.get("OnlyValueColumn").getAsBoolean()){
                        showValueColumn = true;
                        showNameColumn = false;
                        showRemarksColumn = false;
                        showActionHandlersColumn= false;
                    } else {
                        showValueColumn = true;
                        showNameColumn = true;
                        showRemarksColumn = true;
                        showActionHandlersColumn = true;
                    }
                } else if (obj.has("hideColumnBitmap")){
                    // Entries are hide flags in the order name, value, remarks, action handlers,
                    // and at least four are needed; e.g. [false, true, false, false] hides only
                    // the value column.
                    JsonArray array = obj.getAsJsonArray("hideColumnBitmap");
                    showNameColumn = !array.get(0).getAsBoolean();
                    showValueColumn = !array.get(1).getAsBoolean();
                    showRemarksColumn = !array.get(2).getAsBoolean();
                    showActionHandlersColumn = !array.get(3).getAsBoolean();
                }

                // Name is required here, unlike in the string form.
                return new ManimaParameterCategory(obj.get("Name").getAsString(), showValueColumn, showNameColumn, showRemarksColumn, showActionHandlersColumn, fabs);
            } else {
                return new ManimaParameterCategory(json.getAsString());
            }
        }
    }

}
