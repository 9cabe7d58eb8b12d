/*
 * Stand-in device (not part of the program): universe mapping, LED types and colour orders (Led output tab).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class MappingMethods {
    private static final List<String> RGB = Arrays.asList("R", "G", "B");

    private MappingMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("getMappingPorts", (device, params) -> mapping(params, port(device, params)));
        methods.put("setMappingPorts", (device, params) -> {
            JsonObject port = port(device, params);
            TreeSet<Integer> universes = new TreeSet<>();
            for (JsonElement universe : params.getAsJsonArray("Universes")) {
                if (universe.getAsInt() < 0) {
                    throw RpcError.badParams("Universe " + universe.getAsInt() + " does not exist (universes count from 0)");
                }
                universes.add(universe.getAsInt());
            }
            JsonArray stored = new JsonArray();
            universes.forEach(stored::add);
            port.add("Universes", stored);
            return mapping(params, port);
        });
        methods.put("getAllLedTypes", (device, params) -> ledTypes(device).deepCopy());
        methods.put("getLedType", (device, params) -> ledType(params, port(device, params)));
        methods.put("setLedType", (device, params) -> {
            JsonObject port = port(device, params);
            String type = params.get("LEDType").getAsString();
            if (!ledTypes(device).contains(params.get("LEDType"))) {
                throw RpcError.badParams("Unknown LED type: " + type);
            }
            port.addProperty("LEDType", type);
            return ledType(params, port);
        });
        methods.put("getLedColorOrder", (device, params) -> colorOrder(params, port(device, params)));
        methods.put("setLedColorOrder", (device, params) -> {
            JsonObject port = port(device, params);
            JsonArray order = params.getAsJsonArray("ColorOrder");
            if (!validOrder(order)) {
                throw RpcError.badParams("Unknown colour order: " + order);
            }
            port.add("ColorOrder", order.deepCopy());
            return colorOrder(params, port);
        });
    }

    /** The port's state for the request's 0-based "Port"; an error for a port the device does not have. */
    private static JsonObject port(Device device, JsonObject params) throws RpcError {
        if (!device.licence("led_output") || !device.data().has("LedPorts")) {
            throw RpcError.badParams("This device has no LED output");
        }
        JsonArray ports = device.data().getAsJsonArray("LedPorts");
        int port = params.get("Port").getAsInt();
        int count = Math.min(ports.size(), device.data().getAsJsonObject("LicenceOptions").get("NR_OF_PORTS").getAsInt());
        if (port < 0 || port >= count) {
            throw RpcError.badParams("Port " + port + " does not exist (ports 0 to " + (count - 1) + ")");
        }
        return ports.get(port).getAsJsonObject();
    }

    private static JsonArray ledTypes(Device device) throws RpcError {
        if (!device.licence("ledtype") || !device.data().has("LedTypes")) {
            throw RpcError.badParams("This device has no LED types");
        }
        return device.data().getAsJsonArray("LedTypes");
    }

    /** One of the 6 orders of R, G, B, alone or with W in front or at the end. */
    private static boolean validOrder(JsonArray order) {
        List<String> colours = new ArrayList<>();
        order.forEach(colour -> colours.add(colour.getAsString()));
        if (colours.size() == 4 && colours.get(0).equals("W")) {
            colours.remove(0);
        } else if (colours.size() == 4 && colours.get(3).equals("W")) {
            colours.remove(3);
        }
        return colours.size() == 3 && colours.containsAll(RGB);
    }

    private static JsonObject mapping(JsonObject params, JsonObject port) {
        JsonObject reply = new JsonObject();
        reply.add("Port", params.get("Port"));
        reply.add("Universes", port.get("Universes").deepCopy());
        return reply;
    }

    private static JsonObject ledType(JsonObject params, JsonObject port) {
        JsonObject reply = new JsonObject();
        reply.add("Port", params.get("Port"));
        reply.add("LEDType", port.get("LEDType"));
        return reply;
    }

    private static JsonObject colorOrder(JsonObject params, JsonObject port) {
        JsonObject reply = new JsonObject();
        reply.add("Port", params.get("Port"));
        reply.add("ColorOrder", port.get("ColorOrder").deepCopy());
        return reply;
    }
}
