/*
 * Stand-in device (not part of the program): DMX ports (DMX tab).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class DmxMethods {
    private DmxMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("getDMXSettings", (device, params) -> settings(device, params));
        methods.put("enableDMX", (device, params) -> {
            JsonObject port = port(device, params);
            int direction = InputMethods.number(params, "DMXDirection", 0, 1);
            boolean enabled = flag(params, "Enabled");
            boolean inputSource = params.has("InputSource") && flag(params, "InputSource");
            if (!enabled) {
                port.addProperty("Mode", "DMX_OFF");
            } else if (direction == 0) {
                port.addProperty("Mode", "DMX_MASTER");
            } else {
                port.addProperty("Mode", inputSource ? "DMX_INPUTSOURCE" : "DMX_SLAVE");
            }
            return settings(device, params);
        });
        methods.put("setDMXUniverse", (device, params) -> {
            JsonObject port = port(device, params);
            port.addProperty("UniToTx", InputMethods.number(params, "Universe", 0, InputMethods.MAX_UNIVERSE));
            return settings(device, params);
        });
        methods.put("setDMXDimming", (device, params) -> {
            JsonObject port = port(device, params);
            port.addProperty("Dimming", flag(params, "Dimming"));
            return settings(device, params);
        });
    }

    /** The port's settings as getDMXSettings gives them: {DMXPort, Mode, UniToTx, Dimming}. */
    private static JsonObject settings(Device device, JsonObject params) throws RpcError {
        JsonObject settings = new JsonObject();
        settings.add("DMXPort", params.get("DMXPort"));
        port(device, params).entrySet().forEach(e -> settings.add(e.getKey(), e.getValue().deepCopy()));
        return settings;
    }

    /** The state of the port named by the DMXPort parameter (0-based). */
    private static JsonObject port(Device device, JsonObject params) throws RpcError {
        if (!device.licence("dmx") || !device.data().has("DmxPorts")) {
            throw RpcError.badParams("This device has no DMX ports");
        }
        JsonArray ports = device.data().getAsJsonArray("DmxPorts");
        return ports.get(InputMethods.number(params, "DMXPort", 0, ports.size() - 1)).getAsJsonObject();
    }

    private static boolean flag(JsonObject params, String key) throws RpcError {
        JsonElement value = params.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw RpcError.badParams(key + " must be true or false, not " + value);
        }
        return value.getAsBoolean();
    }
}
