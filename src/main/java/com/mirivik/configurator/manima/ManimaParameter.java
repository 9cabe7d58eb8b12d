/*
 * Models one device parameter: its name, description, unit, validity, error texts, failure
 * handlers and actions, plus an observable current value wrapped in the ParameterType subclass
 * that matches its ParameterTypes kind. The Gson deserializer reads a parameter's JSON object and
 * turns its Val field into a plain Java value of the right kind. It hands that value to the
 * constructor, which wraps it in the matching subclass. The serializer goes the other way,
 * choosing the Type tag from the runtime class of the current value. Boolean-array and drop-down
 * values travel as lists of label/state pairs, are stored as parallel lists, and are paired again
 * by zipToMap when printing, cloning or serializing.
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
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;

/**
 * Represents a Parameters and it´s current state.
 */
public class ManimaParameter implements Serializable {

    /**
     * Kinds of value a parameter can hold; the deserializer maps the JSON Type string to one of
     * these after upper-casing it, and each kind has its own ParameterType subclass below.
     */
    public enum ParameterTypes {
        FLOAT,
        INT,
        BOOL,
        BOOLARRAY,
        DROPDOWN,
        STRING,
        SCENE
    }

    /**
     * Filled from the JSON usrCtx field, or 0 when that field is absent.
     */
    public int userContext;

    public String Name;
    public String Description;
    public String unit;
    public String failureCategory;
    /**
     * The current value, held in a property so that listeners see when a different wrapper is set;
     * the constructor fills it with an instance of the subclass for the given kind.
     */
    public SimpleObjectProperty<ParameterType<?>> Value = new SimpleObjectProperty<>();
    /**
     * A second wrapper of the same subclass as Value that starts with no value but carries the
     * same mutable and locked flags; it is a plain field, not observable.
     */
    public ParameterType<?> newValue;
    /**
     * Live observable list; errorsProperty hands out this same instance, so UI bindings see every
     * change made to it.
     */
    public SimpleListProperty<String> errors = new SimpleListProperty<>(FXCollections.observableArrayList());
    public SimpleListProperty<FailureHandler> failureHanders = new SimpleListProperty<>(FXCollections.observableArrayList());
    public SimpleListProperty<ManimaAction> actions = new SimpleListProperty<>(FXCollections.observableArrayList());
    /**
     * Boxed; validProperty unboxes it, so it must be non-null whenever that method is called.
     */
    Boolean valid;

    /**
     * Two parameters are equal when both Name and failureCategory match, so parameters with the
     * same name in different failure categories stay distinct.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManimaParameter that = (ManimaParameter) o;
        return Objects.equals(Name, that.Name) && Objects.equals(failureCategory,that.failureCategory);
    }

    /**
     * Hashes only Name; equal parameters always share a Name, so this agrees with equals, and
     * same-named parameters from different categories just share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Name);
    }

    /**
     * The three lists are copied element by element into the observable lists, so later changes to
     * the ArrayLists passed in do not reach this parameter; none of the three may be null.
     */
    public ManimaParameter(int userContext, String name, String description, String failureCategory, String unit, ParameterTypes type, Object currentValue, Boolean valid, Boolean mutable, Boolean locked, ArrayList<String> errorlist, ArrayList<FailureHandler> failureHandlers, ArrayList<ManimaAction> actions){
        this.userContext = userContext;
        this.Name = name;
        this.Description = description;
        this.failureCategory = failureCategory;
        this.unit = unit;
        this.valid = valid;
        this.errors.addAll(errorlist);
        this.failureHanders.addAll(failureHandlers);
        this.actions.addAll(actions);

        // assign and initialize values
        switch (type){
            case FLOAT:
                // The class check is exact, so currentValue must be a Float itself; a null
                // currentValue gives a wrapper holding no value, and each later case follows the
                // same pattern.
                if (currentValue != null && currentValue.getClass() == Float.class) Value.set(new FloatParameterType((Float) currentValue));
                else if (currentValue == null) Value.set(new FloatParameterType(null));
                newValue = new FloatParameterType(null);
                break;
            case BOOL:
                if (currentValue!= null && currentValue.getClass() == Boolean.class) Value.set(new BooleanParameterType((Boolean) currentValue));
                else if (currentValue == null) Value.set(new BooleanParameterType(null));
                newValue = new BooleanParameterType(null);
                break;
            case INT:
                if (currentValue!= null && currentValue.getClass() == Integer.class) Value.set(new IntegerParameterType((Integer) currentValue));
                else if (currentValue == null) Value.set(new IntegerParameterType(null));
                newValue = new IntegerParameterType(null);
                break;
            case BOOLARRAY:
                // The map's key order becomes the label order and its values become the states,
                // matching the map the deserializer builds from the JSON array.
                if (currentValue!= null && currentValue.getClass() == LinkedHashMap.class) Value.set(new BooleanArrayParameterType((LinkedHashMap<String, Boolean>) currentValue));
                else if (currentValue == null) Value.set(new BooleanArrayParameterType(null));
                newValue = new BooleanArrayParameterType(null);
                break;
            case DROPDOWN:
                // Reads the same label/state map as BOOLARRAY, but keeps only the keys as options
                // and the key marked true as the selected value.
                if (currentValue!= null && currentValue.getClass() == LinkedHashMap.class) Value.set(new DropDownParameter((LinkedHashMap<String, Boolean>) currentValue));
                else if (currentValue == null) Value.set(new DropDownParameter(null));
                newValue = new DropDownParameter(null);
                break;
            case STRING:
                if (currentValue!= null && currentValue.getClass() == String.class) Value.set(new StringParameterType((String) currentValue));
                else if (currentValue == null) Value.set(new StringParameterType(null));
                newValue = new StringParameterType(null);
                break;
            case SCENE:
                if (currentValue!= null && currentValue.getClass() == Scene.class) Value.set(new SceneParameterType((Scene) currentValue));
                else if (currentValue == null) Value.set(new SceneParameterType(null));
                newValue = new SceneParameterType(null);
                break;
        }

        // assign lock/mutable
        Value.get().mutable = mutable;
        // Runs after the switch because only then do both wrappers exist; Value and newValue
        // always receive the same flags.
        newValue.mutable = mutable;

        Value.get().locked = locked;
        newValue.locked = locked;
    }

    /**
     * Property of the Parameter name
     * @return
     */
    public SimpleStringProperty nameProperty(){
        // Returns a new property holding Name as it is at call time; editing that property does
        // not change Name, and later changes to Name are not seen by it.
        return new SimpleStringProperty(Name);
    }

    public SimpleObjectProperty<ParameterType<?>> valueProperty () {
        // Unlike nameProperty, this returns the live property, so listeners attached here see
        // every later set on Value.
        return Value;
    }

    /**
     * A new property built from valid at call time; it does not track later changes to the field.
     */
    public SimpleBooleanProperty validProperty(){return new SimpleBooleanProperty(valid);}

    public SimpleListProperty<String> errorsProperty(){return this.errors;};
    public SimpleListProperty<FailureHandler> failureHandlersProperty(){return this.failureHanders;}

    /**
     * Represents the Parameter Type
     */
    public abstract static class ParameterType<T>{

        /**
         * Read directly by the serializer and written by each subclass's constructor and setter.
         */
        protected T value = null;
        /**
         * Both flags default to false and are only set from outside, as the ManimaParameter
         * constructor does; the subclasses' clone methods leave them at false.
         */
        public Boolean mutable = false;
        public Boolean locked = false;

        public abstract Object getValue();

        public abstract String getAsString();

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            ParameterType<?> that = (ParameterType<?>) obj;
            if (that.mutable != mutable) return false;
            if (that.locked != locked) return false;
            return Objects.equals(value, that.value);
        }

        /**
         * Each subclass overrides this and builds a new wrapper from its current value.
         */
        protected abstract Object clone();
    }

    public static class IntegerParameterType extends ParameterType<Integer> {

        public IntegerParameterType(Integer value){
            this.value = value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }

        @Override
        public Integer getValue() {
            return value;
        }

        @Override
        public String getAsString() {
            // Uses toString of the held value, so a value must be set first; the float, boolean
            // and scene versions work the same way.
            return this.value.toString();
        }

        @Override
        public IntegerParameterType clone() {
            // The new wrapper shares the Integer object and starts with both flags at false.
            return new IntegerParameterType((Integer) this.getValue());
        }
    }

    public static class FloatParameterType extends ParameterType<Float> {

        public FloatParameterType(Float value){
            this.value = value;
        }

        public void setValue(Float value) {
            this.value = value;
        }

        @Override
        public Float getValue() {
            return value;
        }

        @Override
        public String getAsString() {
            return this.value.toString();
        }

        @Override
        public FloatParameterType clone() {
            return new FloatParameterType((Float) this.getValue());
        }
    }

    public static class BooleanParameterType extends ParameterType<Boolean> {

        public BooleanParameterType(Boolean value){
            this.value = value;
        }

        public void setValue(Boolean value) {
            this.value = value;
        }

        @Override
        public Boolean getValue() {
            return value;
        }

        @Override
        public String getAsString() {
            return this.value.toString();
        }

        @Override
        public BooleanParameterType clone() {
            return new BooleanParameterType((Boolean) this.getValue());
        }

    }

    public static class BooleanArrayParameterType extends ParameterType<ArrayList<Boolean>> {

        /**
         * Parallel to value: labels.get(i) names the state value.get(i), and the two lists are
         * either both set or both null.
         */
        ArrayList<String> labels;

        /**
         * Splits the ordered map into two lists, e.g. {A=true, B=false} gives labels [A, B] and
         * value [true, false].
         */
        public BooleanArrayParameterType(LinkedHashMap<String, Boolean> value){
            // extract labels
            if (value != null) {
                this.value = new ArrayList<>(value.values());
                labels = new ArrayList<>(value.keySet());
            } else {
                this.value = null;
                labels = null;
            }
        }

        /**
         * Replaces both lists together so they stay the same length; the map must be non-null
         * here, unlike in the constructor.
         */
        public void setValue(LinkedHashMap<String, Boolean> value) {
            this.value = new ArrayList<>(value.values());
            this.labels = new ArrayList<>(value.keySet());
        }

        public ArrayList<Boolean> getValue(){
            return value;
        }

        public ArrayList<String> getLabels(){
            return this.labels;
        }

        /**
         * Pairs keys and values by position into an insertion-ordered map, advancing both
         * iterators once for each index of keys. values needs at least keys.size() elements, or
         * next() throws, and Collectors.toMap rejects null values. A repeated key keeps its first
         * position but takes the later value: keys [a, b, a] with values [true, false, false] give
         * {a=false, b=false}.
         */
        public static <K,V> Map<K,V> zipToMap(List<K> keys, List<V> values) {
            Iterator<K> keyIter = keys.iterator();
            Iterator<V> valIter = values.iterator();

            return IntStream.range(0, keys.size()).boxed()
                    .collect(Collectors.toMap(
                            i -> keyIter.next(),
                            i -> valIter.next(),
                            (first, second) -> second,
                            LinkedHashMap::new
                    ));
        }

        @Override
        public String getAsString() {
            // Each label is followed directly by enabled or disabled, with no separator: labels
            // [A, B] with states [true, false] give [AenabledBdisabled], and a null value gives
            // [].
            StringBuilder output = new StringBuilder("[");

            if (value != null){
                Map<String, Boolean> array = zipToMap(labels, value);
                for (Map.Entry<String, Boolean> entry : array.entrySet()){
                    output.append(entry.getKey()).append(entry.getValue() ? "enabled" : "disabled");
                }
            }

            output.append("]");
            return output.toString();
        }

        @Override
        public BooleanArrayParameterType clone() {
            // Rebuilds the label/state map and passes it through the constructor, which copies it
            // into new lists, so the clone shares no list with this instance.
            return new BooleanArrayParameterType(new LinkedHashMap<>(zipToMap(this.labels, this.getValue())));
        }
    }

    public static class StringParameterType extends ParameterType<String> {

        public StringParameterType(String value){
            this.value = value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getAsString() {
            // Returns the raw string, which is null when no value is set, instead of calling
            // toString.
            return this.value;
        }

        @Override
        public StringParameterType clone() {
            return new StringParameterType((String) this.getValue());
        }
    }

    public static class SceneParameterType extends ParameterType<Scene> {

        public SceneParameterType(Scene value){
            this.value = value;
        }

        public void setValue(Scene value) {
            this.value = value;
        }

        @Override
        public Scene getValue() {
            return value;
        }

        @Override
        public String getAsString() {
            return this.value.toString();
        }

        @Override
        public SceneParameterType clone() {
            // Copies the scene through Scene's own clone instead of sharing the same Scene object.
            return new SceneParameterType((Scene) this.getValue().clone());
        }
    }

    public static class DropDownParameter extends ParameterType<String> {

        /**
         * Option labels in the order they were received; value holds the selected option, or null
         * when none is marked.
         */
        ArrayList<String> options;

        /**
         * When several entries are true the last one wins, because forEach walks the map in order
         * and each true entry overwrites value: {x=true, y=true} selects y.
         */
        public DropDownParameter(LinkedHashMap<String, Boolean> value){
            if (value != null){
                this.options = new ArrayList<>(value.keySet());
                value.forEach((s, aBoolean) -> {
                    if (aBoolean) this.value = s;
                });
            } else {
                this.value = null;
                this.options = null;
            }
        }

        /**
         * Changes only the selection; options keep what the constructor built.
         */
        public void setValue(String value) {
            this.value = value;
        }

        public String getValue(){
            return this.value;
        }

        public ArrayList<String> getOptions(){
            return this.options;
        }

        @Override
        public String getAsString() {
            return this.value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            DropDownParameter that = (DropDownParameter) o;
            return Objects.equals(options, that.options);
        }

        @Override
        public int hashCode() {
            return Objects.hash(options);
        }

        /**
         * Same positional pairing, with the same length, null and duplicate-key rules, as
         * BooleanArrayParameterType.zipToMap.
         */
        public static <K,V> Map<K,V> zipToMap(List<K> keys, List<V> values) {
            Iterator<K> keyIter = keys.iterator();
            Iterator<V> valIter = values.iterator();

            return IntStream.range(0, keys.size()).boxed()
                    .collect(Collectors.toMap(
                            i -> keyIter.next(),
                            i -> valIter.next(),
                            (first, second) -> second,
                            LinkedHashMap::new
                    ));
        }

        @Override
        protected Object clone() {

            LinkedHashMap<String, Boolean> optionlist = new LinkedHashMap<>();
            for (String option : this.options) {
                optionlist.put(option, option.equals(this.getValue()));
            }

            return  new DropDownParameter(optionlist);
        }


    }

    /**
     * Turns one parameter JSON object into a ManimaParameter; Type and Name must be present, and
     * every other field has a default.
     */
    static class ParameterJsonDeSerializer implements JsonDeserializer<ManimaParameter> {

        @Override
        public ManimaParameter deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            // Upper-casing lets the JSON use any letter case, e.g. "bool" maps to BOOL; an unknown
            // name makes valueOf throw IllegalArgumentException.
            ParameterTypes type = ParameterTypes.valueOf(jsonObject.get("Type").getAsString().toUpperCase());
            Object Value = null;
            // Without Val, the constructor receives null and builds a wrapper of the right kind
            // that holds no value.
            if (jsonObject.has("Val")){
                switch (type){
                    case FLOAT:
                        Value = (jsonObject.get("Val").getAsFloat());
                        break;
                    case BOOL:
                        Value = (jsonObject.get("Val").getAsBoolean());
                        break;
                    case INT:
                        Value = (jsonObject.get("Val").getAsInt());
                        break;
                    case BOOLARRAY:
                    // Both kinds arrive as an array of {L: label, V: state} objects, read in order
                    // into a LinkedHashMap so the label order survives; a repeated label keeps its
                    // first position but takes the later state.
                    case DROPDOWN:
                        // get labels and their states
                        LinkedHashMap<String, Boolean> map = new LinkedHashMap<>();
                        Value = map;
                        JsonArray jsonArray = jsonObject.get("Val").getAsJsonArray();
                        jsonArray.forEach(jsonElement -> {
                            JsonObject obj = jsonElement.getAsJsonObject();
                            map.put(obj.get("L").getAsString(), obj.get("V").getAsBoolean());
                        });
                        break;
                    case STRING:
                        Value = (jsonObject.get("Val").getAsString());
                        break;
                    case SCENE:
                        // Scene values are parsed by a separate Gson that has
                        // Scene.SceneJsonDeSerializer registered.
                        GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapter(Scene.class, new Scene.SceneJsonDeSerializer());
                        Gson gson = gsonBuilder.create();
                        Value = gson.fromJson(jsonObject.get("Val"), Scene.class);
                        break;
                }
            }

            ArrayList<String> errorlist = new ArrayList<>();
            if (jsonObject.has("Errors")){
                JsonArray arr = jsonObject.getAsJsonArray("Errors");
                arr.forEach(jsonElement -> errorlist.add(jsonElement.getAsString()));
            }

            // A missing Valid counts as valid, and a missing Mutable or Locked counts as false.
            boolean valid = true;
            if (jsonObject.has("Valid")){
                valid =  jsonObject.get("Valid").getAsBoolean();
            }

            boolean mutable = false;
            boolean locked = false;
            if (jsonObject.has("Mutable")){
                mutable = jsonObject.get("Mutable").getAsBoolean();
            }
            if (jsonObject.has("Locked")){
                locked = jsonObject.get("Locked").getAsBoolean();
            }

            ArrayList<FailureHandler> failureHandlers = new ArrayList<>();
            if (jsonObject.has("failureHandlers")){
                JsonArray array = jsonObject.getAsJsonArray("failureHandlers");
                // A new Gson is built for each entry. An entry that throws JsonSyntaxException is
                // reported on standard output and skipped, so the remaining handlers are still
                // kept; other exceptions end the whole deserialization.
                array.forEach(jsonElement -> {
                    JsonObject obj = jsonElement.getAsJsonObject();
                    GsonBuilder gsonBuilder1 = new GsonBuilder();
                    gsonBuilder1.registerTypeAdapter(FailureHandler.class, new FailureHandler.FailureHandlerJsonDeSerializer());
                    gsonBuilder1.registerTypeAdapter(LoopParameter.class, new LoopParameter.LoopParameterJsonDeSerializer());
                    Gson gson1 = gsonBuilder1.create();
                    try {
                        FailureHandler failureHandler = gson1.fromJson(obj, FailureHandler.class);
                        failureHandlers.add(failureHandler);
                    } catch (JsonSyntaxException e){
                        System.out.println("error on json conversion (failureHandler)!");
                    }
                });
            }

            ArrayList<ManimaAction> actions = new ArrayList<>();
            if (jsonObject.has("actions")){
                JsonArray array = jsonObject.getAsJsonArray("actions");
                // Same per-entry parsing and skipping as for failure handlers, using the action
                // deserializer.
                array.forEach(jsonElement -> {
                    JsonObject obj = jsonElement.getAsJsonObject();
                    GsonBuilder gsonBuilder1 = new GsonBuilder();
                    gsonBuilder1.registerTypeAdapter(ManimaAction.class, new ManimaAction.ManimaActionDeSerializer());
                    Gson gson1 = gsonBuilder1.create();
                    try {
                        ManimaAction action = gson1.fromJson(obj, ManimaAction.class);
                        actions.add(action);
                    } catch (JsonSyntaxException e){
                        System.out.println("error on json conversion (action)!");
                    }
                });
            }

            // usrCtx defaults to 0, and Descr, failureCategory and Unit default to empty strings;
            // Name has no default.
            return new ManimaParameter(
                    jsonObject.has("usrCtx")?jsonObject.get("usrCtx").getAsInt():0,
                    jsonObject.get("Name").getAsString(),
                    jsonObject.has("Descr")?jsonObject.get("Descr").getAsString():"",
                    jsonObject.has("failureCategory")?jsonObject.get("failureCategory").getAsString():"",
                    jsonObject.has("Unit")?jsonObject.get("Unit").getAsString():"",
                    type,
                    Value,
                    valid,
                    mutable,
                    locked,
                    errorlist,
                    failureHandlers,
                    actions
            );
        }
    }

    /**
     * Writes only Name, Descr, Type and Val; the remaining fields of the parameter are not
     * written.
     */
    static class ParameterJsonSerializer implements JsonSerializer<ManimaParameter>{

        @Override
        public JsonElement serialize(ManimaParameter src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("Name", src.Name);
            jsonObject.addProperty("Descr", src.Description);

            // The Type tag comes from the exact runtime class of the current value, so each branch
            // mirrors one case of the deserializer's switch.
            if (src.Value.get().getClass() == FloatParameterType.class) {
                jsonObject.addProperty("Type", ParameterTypes.FLOAT.name());
                jsonObject.addProperty("Val", (Float)src.Value.get().value);
            } else if (src.Value.get().getClass() == IntegerParameterType.class) {
                jsonObject.addProperty("Type", ParameterTypes.INT.name());
                jsonObject.addProperty("Val", (Integer)src.Value.get().value);
            } else if (src.Value.get().getClass() == BooleanParameterType.class) {
                jsonObject.addProperty("Type", ParameterTypes.BOOL.name());
                jsonObject.addProperty("Val", (Boolean)src.Value.get().value);
            } else if (src.Value.get().getClass() == BooleanArrayParameterType.class){
                jsonObject.addProperty("Type", ParameterTypes.BOOLARRAY.name());
                JsonArray jsonarray = new JsonArray();
                // the stored value is a list of states, pair it with its labels
                BooleanArrayParameterType boolArray = (BooleanArrayParameterType) src.Value.get();
                // zipToMap needs labels and states of equal length, with no null states.
                Map<String, Boolean> array = BooleanArrayParameterType.zipToMap(boolArray.getLabels(), boolArray.getValue());
                // Each pair is written under the V and L keys that the deserializer reads back, so
                // the label order is kept.
                array.forEach((label, value) -> {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("V", value);
                    obj.addProperty("L", label);
                    jsonarray.add(obj);
                });
                jsonObject.add("Val", jsonarray);
            } else if (src.Value.get().getClass() == StringParameterType.class){
                jsonObject.addProperty("Type", ParameterTypes.STRING.name());
                jsonObject.addProperty("Val", (String) src.Value.get().value);
            } else if (src.Value.get().getClass() == DropDownParameter.class){
                jsonObject.addProperty("Type", ParameterTypes.DROPDOWN.name());
                // the options with the selected one marked, as the device sends them
                DropDownParameter dropDown = (DropDownParameter) src.Value.get();
                // Each option becomes {L: option, V: selected}, e.g. options [a, b] with b
                // selected give [{L:a,V:false},{L:b,V:true}], which the constructor turns back
                // into the same selection.
                jsonObject.add("Val", context.serialize(dropDown.getOptions().stream()
                        .map(option -> Map.of("L", option, "V", option.equals(dropDown.getValue()))).collect(Collectors.toList())));
            } else if (src.Value.get().getClass() == SceneParameterType.class){
                jsonObject.addProperty("Type", ParameterTypes.SCENE.name());
                // the scene under the keys that Scene.SceneJsonDeSerializer reads
                Scene scene = (Scene) src.Value.get().value;
                JsonObject obj = new JsonObject();
                obj.addProperty("Name", scene.Name);
                obj.add("Value", context.serialize(scene.Values));
                obj.add("EnableChannel", context.serialize(scene.EnableChannel));
                obj.add("Colors", context.serialize(scene.RgbValue));
                obj.addProperty("ChannelToggles", scene.ChannelToggles);
                jsonObject.add("Val", obj);
            } else {
                // Reached for any value class not matched exactly above, including subclasses of
                // the listed types.
                throw new IllegalStateException("Unexpected value: " + src.Value.getClass());
            }

            return jsonObject;
        }
    }
}
