/*
 * Describes one effect parameter: name, description, a typed current value, a typed pending value
 * and a controllable flag. The value is held in a ParameterType subclass for integer, float or
 * boolean, chosen by the ParameterTypes tag given at construction. The JSON adapters map the keys
 * Name, Description, Type, Value and Controlled to and from these fields, so a parameter written
 * by the serializer can be read back by the deserializer with the same type.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

public class SegmentEffectParameter implements Serializable {
    public String Name;
    public String Description;
    public ParameterType Value;
    /**
     * Always created holding null, as the same subclass as Value, for a value not yet applied.
     */
    public ParameterType newValue;
    public boolean controllable;

    public SegmentEffectParameter(String name, String description, ParameterTypes type, Object currentValue, boolean controllable) {
        Name = name;
        Description = description;
        this.controllable = controllable;

        // Value is set only when currentValue is null or exactly the class matching type; for
        // example, FLOATING with an Integer 5 leaves Value null, since Integer is not Float.
        switch (type) {
            case FLOATING:
                if (currentValue != null && currentValue.getClass() == Float.class)
                    Value = new FloatParameterType((Float) currentValue);
                else if (currentValue == null)
                    Value = new FloatParameterType(null);

                newValue = new FloatParameterType(null);
                break;

            case BOOLEAN:
                if (currentValue != null && currentValue.getClass() == Boolean.class)
                    Value = new BooleanParameterType((Boolean) currentValue);
                else if (currentValue == null)
                    Value = new BooleanParameterType(null);

                newValue = new BooleanParameterType(null);
                break;

            case INTEGER:
                if (currentValue != null && currentValue.getClass() == Integer.class)
                    Value = new IntegerParameterType((Integer) currentValue);
                else if (currentValue == null)
                    Value = new IntegerParameterType(null);

                newValue = new IntegerParameterType(null);
                break;
        }
    }

    public enum ParameterTypes {
        FLOATING,
        INTEGER,
        BOOLEAN
    }

    /**
     * Subclasses store their value in this shared field and cast it back in getValue; getAsString
     * calls toString on it, so it needs a non-null value.
     */
    static public abstract class ParameterType {
        protected Object value = null;

        public abstract Object getValue();

        public abstract String getAsString();

    }

    static public class IntegerParameterType extends ParameterType {

        /**
         * Package-private: only code in this package can construct one.
         */
        IntegerParameterType(Integer value) {
            this.value = value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }

        @Override
        public Integer getValue() {
            return (Integer) this.value;
        }

        @Override
        public String getAsString() {
            return this.value.toString();
        }


    }

    static public class FloatParameterType extends ParameterType {
        FloatParameterType(Float value) {
            this.value = value;
        }

        public void setValue(Float value) {
            this.value = value;
        }

        @Override
        public Float getValue() {
            return (Float) this.value;
        }

        @Override
        public String getAsString() {
            return this.value.toString();
        }


    }

    static public class BooleanParameterType extends ParameterType {
        BooleanParameterType(Boolean value) {
            this.value = value;
        }

        public void setValue(Boolean value) {
            this.value = value;
        }

        @Override
        public Boolean getValue() {
            return (Boolean) this.value;
        }

        @Override
        public String getAsString() {
            return this.value.toString();
        }

    }

    static class SegmentEffectParameterJsonDeSerializer implements JsonDeserializer<SegmentEffectParameter> {

        @Override
        public SegmentEffectParameter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();

            // valueOf needs the exact constant name, such as INTEGER; any other text throws
            // IllegalArgumentException, and a missing Type key throws NullPointerException.
            ParameterTypes type = ParameterTypes.valueOf(jsonObject.get("Type").getAsString());

            Object Value = null;

            // A missing Value key passes null, which gives a wrapper holding null; a present value
            // is read by the declared type, so JSON 3 with Type FLOATING becomes Float 3.0 and
            // passes the constructor's exact class check.
            if (jsonObject.has("Value")) {
                switch (type) {
                    case FLOATING:
                        Value = jsonObject.get("Value").getAsFloat();
                        break;

                    case BOOLEAN:
                        Value = jsonObject.get("Value").getAsBoolean();
                        break;

                    case INTEGER:
                        Value = jsonObject.get("Value").getAsInt();
                        break;
                }
            }
            // Controlled is optional and defaults to false.
            boolean controlled = false;
            if (jsonObject.has("Controlled"))
                controlled = jsonObject.get("Controlled").getAsBoolean();

            // Name and Description are required; for a missing key get returns null and
            // getAsString then throws.
            SegmentEffectParameter param = new SegmentEffectParameter(jsonObject.get("Name").getAsString(),
                    jsonObject.get("Description").getAsString(),
                    type, Value, controlled);


            return param;
        }
    }

    static class SegmentEffectParameterJsonSerializer implements JsonSerializer<SegmentEffectParameter> {

        @Override
        public JsonElement serialize(SegmentEffectParameter src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("Name", src.Name);
            jsonObject.addProperty("Description", src.Description);

            // Exact class checks decide which cast is applied to the stored object before it is
            // written as Value.
            if (src.Value.getClass() == FloatParameterType.class)
                jsonObject.addProperty("Value", (Float) src.Value.value);
            else if (src.Value.getClass() == IntegerParameterType.class)
                jsonObject.addProperty("Value", (Integer) src.Value.value);
            else if (src.Value.getClass() == BooleanParameterType.class)
                jsonObject.addProperty("Value", (Boolean) src.Value.value);
            else
                throw new IllegalStateException("Unexpected value: " + src.Value.getClass());

            // Type is derived from the Value subclass and written by enum name, matching what the
            // deserializer passes to valueOf.
            jsonObject.addProperty("Type", (src.Value instanceof FloatParameterType ? ParameterTypes.FLOATING
                    : src.Value instanceof IntegerParameterType ? ParameterTypes.INTEGER : ParameterTypes.BOOLEAN).name());
            // The controllable flag is written under the key Controlled, which is the key the
            // deserializer reads.
            jsonObject.addProperty("Controlled", src.controllable);
            return jsonObject;
        }
    }


}
