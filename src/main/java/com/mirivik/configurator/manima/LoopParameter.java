/*
 * Models a configurable loop parameter read from JSON. The deserializer reads a type tag, id,
 * name, optional description and optional current value, then passes them to the constructor,
 * which wraps the value in the ParameterType subclass matching the tag. Each parameter holds two
 * wrappers of that same subclass: currentValue for the value read, and newValue, which starts
 * empty and is filled through the typed setValue methods. Values render for display through
 * getAsString, which gives an empty string for a null value. Equality and hashing compare every
 * field, including both wrapped values.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

public class LoopParameter implements Serializable {
    public int id;
    public String name;
    public String description;
    /**
     * Wraps the value read from JSON; its subclass follows the type tag passed to the constructor.
     */
    public ParameterType currentValue;
    /**
     * Every constructor branch creates this empty, of the same subclass as currentValue, so a
     * pending edit can be stored without checking the tag again.
     */
    public ParameterType newValue;


    /**
     * Constant names must match the JSON "Type" string exactly, since the deserializer looks them
     * up with valueOf.
     */
    enum ParameterTypes {
        FLOATING,
        INTEGER,
        BOOLEAN,
        BOOLARRAY
    }

    /**
     * For each tag, currentValue is wrapped only when it is null or its runtime class is exactly
     * the matching type (Float, Boolean, Integer, or ArrayList for BOOLARRAY). The getClass() test
     * rejects subclasses, so a LinkedList passed for BOOLARRAY is not wrapped.
     */
    LoopParameter(int id, String name, String description, ParameterTypes type, Object currentValue) {
        this.id = id;
        this.name = name;
        this.description = description;

        switch (type) {
            case FLOATING:
                if (currentValue!= null && currentValue.getClass() == Float.class)
                    this.currentValue = new FloatParameterType(((Float) currentValue));
                else if (currentValue == null) {
                    this.currentValue = new FloatParameterType(null);
                }
                newValue = new FloatParameterType(null);
                break;
            case BOOLEAN:
                if (currentValue!= null  && currentValue.getClass() == Boolean.class)
                    this.currentValue = new BooleanParameterType(((Boolean) currentValue));
                else if (currentValue == null) {
                    this.currentValue = new BooleanParameterType(null);
                }
                newValue = new BooleanParameterType(null);
                break;
            case BOOLARRAY:
                // The cast cannot check element types, so the list must hold only Booleans for
                // getValue and getAsString to read it.
                if (currentValue!= null  && currentValue.getClass() == ArrayList.class)
                    this.currentValue = new BooleanArrayParameterType(((ArrayList<Boolean>) currentValue));
                else if (currentValue == null) {
                    this.currentValue = new BooleanArrayParameterType(null);
                }
                newValue = new BooleanArrayParameterType(null);
                break;
            case INTEGER:
                if (currentValue!= null  && currentValue.getClass() == Integer.class)
                    this.currentValue = new IntegerParameterType(((Integer) currentValue));
                else if (currentValue == null) {
                    this.currentValue = new IntegerParameterType(null);
                }
                newValue = new IntegerParameterType(null);
                break;
        }

    }

    /**
     * Holds the raw value as Object, and each subclass casts it back in getValue, so value must
     * only be set through the typed constructors and setters.
     */
    public static abstract class ParameterType {
        protected Object value=null;

        public abstract Object getValue();

        public abstract String getAsString();

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing runtime classes keeps an empty FloatParameterType from equaling an empty
            // BooleanParameterType, even though both values are null.
            if (o == null || getClass() != o.getClass()) return false;
            ParameterType that = (ParameterType) o;
            return Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {

            // Hashes value alone, the only field equals compares.
            return Objects.hash(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoopParameter parameter = (LoopParameter) o;
        // Both wrappers take part, so setting newValue changes equality and hash code; a parameter
        // stored as a HashMap key or HashSet entry must not be edited while stored.
        return id == parameter.id &&
                Objects.equals(name, parameter.name) &&
                Objects.equals(description, parameter.description) &&
                Objects.equals(currentValue, parameter.currentValue) &&
                Objects.equals(newValue, parameter.newValue);
    }

    @Override
    public int hashCode() {

        return Objects.hash(id, name, description, currentValue, newValue);
    }

    public static class IntegerParameterType extends ParameterType {

        IntegerParameterType(Integer value) {
            this.value = value;
        }

        public void setValue(Integer value) {
            this.value=value;
        }

        @Override
        public Integer getValue() {
            return (Integer)value;
        }

        @Override
        public String getAsString() {
            // An unset value renders as an empty string rather than "null".
            if (value != null)
                return value.toString();
            return  "";
        }
    }

    public static class FloatParameterType extends ParameterType {

        FloatParameterType(Float value) {
            this.value = value;
        }

        public void setValue(Float value) {this.value=value;}

        @Override
        public Float getValue() {
            return  (Float)value;
        }

        @Override
        public String getAsString() {
            if (value != null)
                return value.toString();
            return  "";
        }
    }

    public static class BooleanParameterType extends ParameterType {

        BooleanParameterType(Boolean value) {
            this.value = value;
        }

        public void setValue(Boolean value) {this.value=value;}

        @Override
        public Boolean getValue() {
            return (Boolean) this.value;
        }

        @Override
        public String getAsString() {

            if(value!=null)
                return value.toString();
            return "";
        }
    }

    public static class BooleanArrayParameterType extends ParameterType {

        BooleanArrayParameterType(ArrayList<Boolean> value) {
            this.value = value;
        }

        public void setValue(ArrayList<Boolean> value) {this.value=value;}

        @Override
        public ArrayList<Boolean> getValue() {
            return (ArrayList<Boolean>)value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public String getAsString() {
            // Lists the 1-based positions of true entries: for [true, false, true] the loop
            // appends "1, 3, ", and the last two characters are cut to give "1, 3".
            StringBuilder result = new StringBuilder();
            if (value!=null) {
                int i = 0;
                for (boolean aBoolean : getValue()) {
                    if (aBoolean)
                        result.append(i + 1).append(", ");
                    i++;
                }
                // Skipped when no entry is true, because the builder is then empty, so an
                // all-false list yields an empty string.
                if (result.length() > 2)
                    result = new StringBuilder(result.substring(0, result.length() - 2));
                return result.toString();
            }
            return "";
        }
    }

    /**
     * Expects an object with "Type", "Id" and "Name"; "Currently" and "Description" may be absent,
     * and then stay null.
     */
    static class LoopParameterJsonDeSerializer implements JsonDeserializer<LoopParameter> {
        @Override
        public LoopParameter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();

            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown tag,
            // such as "floating".
            ParameterTypes type = ParameterTypes.valueOf(object.get("Type").getAsString());
            Object currentValue = null;
            // The reader chosen for "Currently" follows the tag, so it yields the exact boxed
            // class the constructor checks for.
            if (object.has("Currently")) {
                switch (type) {
                    case FLOATING:

                        currentValue = object.get("Currently").getAsFloat();
                        break;
                    case BOOLEAN:
                        currentValue = object.get("Currently").getAsBoolean();
                        break;
                    case BOOLARRAY:
                        JsonArray jsonArray = object.get("Currently").getAsJsonArray();
                        // An ArrayList is built because that is the only list class the
                        // constructor wraps for BOOLARRAY.
                        ArrayList<Boolean> array = new ArrayList<Boolean>();
                        for (JsonElement jsonElement : jsonArray) {
                            array.add(jsonElement.getAsBoolean());
                        }
                        currentValue = array;
                        break;
                    case INTEGER:
                        currentValue = object.get("Currently").getAsInt();
                        break;
                }
            }
            String description = null;
            if (object.has("Description"))
                description = object.get("Description").getAsString();
            // A missing "Id" or "Name" makes get return null, so this call throws
            // NullPointerException.
            return new LoopParameter(object.get("Id").getAsInt(),
                    object.get("Name").getAsString(),
                    description,
                    type,
                    currentValue);
        }
    }

}
