/*
 * Stand-in device (not part of the program): LED segments and their effects (Segments tab).
 * The device keeps its segments under "Segments" and its effect catalogue under "SegmentEffectCatalogue";
 * it assigns the ids of new segments and re-attaches each parameter's Type from the catalogue.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

final class SegmentMethods {
    private SegmentMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("getSegments", (device, params) -> segments(device).deepCopy());
        methods.put("getSegmentEffect", (device, params) -> segment(device, params.get("SegmentId").getAsInt()).deepCopy());
        methods.put("getAllSegmentEffects", (device, params) -> {
            boolean withParams = !params.has("IncludeParams") || params.get("IncludeParams").getAsBoolean();
            JsonArray effects = new JsonArray();
            for (JsonElement known : catalogue(device)) {
                JsonObject effect = known.getAsJsonObject().deepCopy();
                if (!withParams) {
                    effect.remove("Params");
                }
                effects.add(effect);
            }
            return effects;
        });
        methods.put("createSegment", (device, params) -> {
            int id = 1;
            for (JsonElement segment : segments(device)) {
                id = Math.max(id, segment.getAsJsonObject().get("SegmentId").getAsInt() + 1);
            }
            JsonObject segment = new JsonObject();
            segment.addProperty("SegmentId", id);
            placed(device, segment, params);
            segments(device).add(segment);
            return params;
        });
        methods.put("editSegment", (device, params) -> {
            placed(device, segment(device, params.get("SegmentId").getAsInt()), params);
            return params;
        });
        methods.put("removeSegment", (device, params) -> {
            segments(device).remove(segment(device, params.get("SegmentId").getAsInt()));
            return params;
        });
        methods.put("activateEffectOnSegment", (device, params) -> {
            JsonObject segment = segment(device, params.get("SegmentId").getAsInt());
            segment.add("CurrentEffect", effect(device, params.get("Effect")));
            return params;
        });
        methods.put("editSegmentId", (device, params) -> {
            JsonObject segment = segment(device, params.get("OldId").getAsInt());
            int newId = params.get("NewId").getAsInt();
            if (newId < 0) {
                throw RpcError.badParams("A segment id can't be negative: " + newId);
            }
            for (JsonElement other : segments(device)) {
                if (other != segment && other.getAsJsonObject().get("SegmentId").getAsInt() == newId) {
                    throw RpcError.badParams("Segment id " + newId + " is already in use");
                }
            }
            segment.addProperty("SegmentId", newId);
            return params;
        });
    }

    private static JsonArray segments(Device device) {
        if (!device.data().has("Segments")) {
            device.data().add("Segments", new JsonArray());
        }
        return device.data().getAsJsonArray("Segments");
    }

    private static JsonArray catalogue(Device device) {
        return device.data().has("SegmentEffectCatalogue") ? device.data().getAsJsonArray("SegmentEffectCatalogue") : new JsonArray();
    }

    private static JsonObject segment(Device device, int id) throws RpcError {
        for (JsonElement segment : segments(device)) {
            if (segment.getAsJsonObject().get("SegmentId").getAsInt() == id) {
                return segment.getAsJsonObject();
            }
        }
        throw RpcError.badParams("No segment with id " + id);
    }

    /** Sets port, LEDs and effects of a segment from a create or edit request; a new segment runs its default effect. */
    private static void placed(Device device, JsonObject segment, JsonObject params) throws RpcError {
        int ports = device.data().getAsJsonObject("LicenceOptions").has("NR_OF_PORTS")
                ? device.data().getAsJsonObject("LicenceOptions").get("NR_OF_PORTS").getAsInt() : 0;
        int port = params.get("Port").getAsInt();
        int startLed = params.get("StartLed").getAsInt();
        int length = params.get("Length").getAsInt();
        if (port < 0 || port >= ports) {
            throw RpcError.badParams("Port " + (port + 1) + " does not exist: this device has " + ports + " ports");
        }
        if (startLed < 0) {
            throw RpcError.badParams("The start LED must be 1 or more");
        }
        if (length < 1) {
            throw RpcError.badParams("A segment needs at least 1 LED");
        }
        JsonElement defaultEffect = effect(device, params.get("DefaultEffect"));
        JsonElement currentEffect = params.has("CurrentEffect") ? effect(device, params.get("CurrentEffect"))
                : segment.has("CurrentEffect") ? segment.get("CurrentEffect") : defaultEffect.deepCopy();
        segment.addProperty("Port", port);
        segment.addProperty("StartLed", startLed);
        segment.addProperty("Length", length);
        segment.add("DefaultEffect", defaultEffect);
        segment.add("CurrentEffect", currentEffect);
    }

    /** The effect as the device stores it: a catalogue effect with the given values, each parameter with its Type. */
    private static JsonElement effect(Device device, JsonElement given) throws RpcError {
        if (given == null || given.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        String name = given.getAsJsonObject().get("Name").getAsString();
        JsonObject known = null;
        for (JsonElement effect : catalogue(device)) {
            if (effect.getAsJsonObject().get("Name").getAsString().equals(name)) {
                known = effect.getAsJsonObject();
            }
        }
        if (known == null) {
            throw RpcError.badParams("Unknown effect: " + name);
        }
        JsonArray givenParams = given.getAsJsonObject().has("Params") ? given.getAsJsonObject().getAsJsonArray("Params") : new JsonArray();
        for (JsonElement param : givenParams) {
            if (find(known.getAsJsonArray("Params"), param.getAsJsonObject().get("Name").getAsString()) == null) {
                throw RpcError.badParams("Effect " + name + " has no parameter " + param.getAsJsonObject().get("Name").getAsString());
            }
        }
        JsonArray params = new JsonArray();
        for (JsonElement knownParam : known.getAsJsonArray("Params")) {
            JsonObject param = knownParam.getAsJsonObject().deepCopy();
            JsonObject value = find(givenParams, param.get("Name").getAsString());
            if (value != null && value.has("Value")) {
                param.add("Value", typed(param, value.get("Value")));
            }
            param.addProperty("Controlled", value != null && value.has("Controlled") && value.get("Controlled").getAsBoolean());
            params.add(param);
        }
        JsonObject effect = new JsonObject();
        effect.addProperty("Name", name);
        effect.add("Params", params);
        return effect;
    }

    private static JsonObject find(JsonArray params, String name) {
        for (JsonElement param : params) {
            if (param.getAsJsonObject().get("Name").getAsString().equals(name)) {
                return param.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonPrimitive typed(JsonObject param, JsonElement value) throws RpcError {
        String type = param.get("Type").getAsString();
        JsonPrimitive primitive = value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
        if (type.equals("BOOLEAN") && primitive != null && primitive.isBoolean()) {
            return primitive;
        }
        if (type.equals("INTEGER") && primitive != null && primitive.isNumber() && primitive.getAsDouble() == Math.rint(primitive.getAsDouble())) {
            return new JsonPrimitive(primitive.getAsInt());
        }
        if (type.equals("FLOATING") && primitive != null && primitive.isNumber()) {
            return new JsonPrimitive(primitive.getAsFloat());
        }
        throw RpcError.badParams("Parameter " + param.get("Name").getAsString() + " needs a " + type.toLowerCase() + " value, not " + value);
    }
}
