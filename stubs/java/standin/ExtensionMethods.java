/*
 * Stand-in device (not part of the program): extensions and extension triggers (Extensions tab, Scanner menu).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ExtensionMethods {
    private ExtensionMethods() {
    }

    static void register(Map<String, Method> methods) {
        // the host keeps "Extensions": [{"MACAddress":"02:FC:..","Mode":"Full"|"Monitor","Triggers":[{"command","parameter"}]}]
        methods.put("getExtensions", (device, params) -> {
            JsonArray result = new JsonArray();
            for (JsonElement element : extensions(device)) {
                JsonObject extension = new JsonObject();
                extension.add("MACAddress", CoreMethods.macArray(element.getAsJsonObject().get("MACAddress").getAsString()));
                extension.add("Mode", element.getAsJsonObject().get("Mode"));
                result.add(extension);
            }
            return result;
        });
        methods.put("registerExtension", (device, params) -> {
            String mac = mac(params, "MACAddress");
            if (!isExtensionDevice(device, mac)) {
                throw RpcError.badParams("No extension device with MAC address " + mac);
            }
            String mode = mode(params);
            JsonObject extension = find(device, mac);
            if (extension == null) {
                extension = new JsonObject();
                extension.addProperty("MACAddress", mac);
                extension.add("Triggers", new JsonArray());
                extensions(device).add(extension);
            }
            extension.addProperty("Mode", mode);
            return params;
        });
        methods.put("deregisterExtension", (device, params) -> {
            String mac = mac(params, "MACAddress");
            if (!isExtensionDevice(device, mac)) {
                throw RpcError.badParams("No extension device with MAC address " + mac);
            }
            // an extension that is no longer connected stays so (a resent request); its triggers go with it
            extensions(device).remove(find(device, mac));
            return params;
        });
        methods.put("getExtensionTriggers", (device, params) -> {
            JsonObject extension = registered(device, mac(params, "ExtensionMACAddress"));
            JsonObject result = new JsonObject();
            result.add("MACAddress", CoreMethods.macArray(extension.get("MACAddress").getAsString()));
            result.add("triggers", extension.getAsJsonArray("Triggers").deepCopy());
            return result;
        });
        methods.put("registerExtensionTrigger", (device, params) -> {
            JsonObject extension = registered(device, mac(params, "MACAddress"));
            JsonObject trigger = trigger(device, extension, params);
            JsonArray triggers = extension.getAsJsonArray("Triggers");
            if (!triggers.contains(trigger)) {
                triggers.add(trigger);
            }
            return params;
        });
        methods.put("deRegisterExtensionTrigger", (device, params) -> {
            JsonObject extension = registered(device, mac(params, "MACAddress"));
            // removing a trigger the host no longer has changes nothing (a resent request)
            extension.getAsJsonArray("Triggers").remove(trigger(device, extension, params));
            return params;
        });
    }

    private static JsonArray extensions(Device device) throws RpcError {
        if (!device.licence("extensions")) {
            throw new RpcError(-32601, "Method not found", "This device takes no extensions");
        }
        if (!device.data().has("Extensions")) {
            device.data().add("Extensions", new JsonArray());
        }
        return device.data().getAsJsonArray("Extensions");
    }

    private static JsonObject find(Device device, String mac) throws RpcError {
        for (JsonElement element : extensions(device)) {
            if (element.getAsJsonObject().get("MACAddress").getAsString().equals(mac)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject registered(Device device, String mac) throws RpcError {
        JsonObject extension = find(device, mac);
        if (extension == null) {
            throw RpcError.badParams("No extension " + mac + " is connected to this device");
        }
        return extension;
    }

    private static String mac(JsonObject params, String key) throws RpcError {
        return CoreMethods.macString(CoreMethods.checkedBytes(params, key, 6));
    }

    private static String mode(JsonObject params) throws RpcError {
        String mode = params.has("Mode") ? params.get("Mode").getAsString() : "";
        for (String known : new String[]{"Full", "Monitor"}) {
            if (known.equalsIgnoreCase(mode)) {
                return known;
            }
        }
        throw RpcError.badParams("Mode must be Full or Monitor, not \"" + mode + "\"");
    }

    /** An extension device the stand-in plays, with that MAC address. */
    private static boolean isExtensionDevice(Device host, String mac) {
        for (Device device : host.standIn().getDevices()) {
            if (device.data().get("MacAddress").getAsString().equals(mac)) {
                return device.data().get("isExtension").getAsBoolean();
            }
        }
        return false;
    }

    /** The trigger {command, parameter} of the request, checked against the extension's trigger parameters and the host's commands. */
    private static JsonObject trigger(Device host, JsonObject extension, JsonObject params) throws RpcError {
        String parameter = params.has("ParameterName") ? params.get("ParameterName").getAsString() : "";
        String command = params.has("Command") ? params.get("Command").getAsString() : "";
        if (!triggerParameterNames(host, extension.get("MACAddress").getAsString()).contains(parameter)) {
            throw RpcError.badParams("The extension has no trigger parameter \"" + parameter + "\"");
        }
        Method commands = StandInDevice.METHODS.get("getExecutorCommands");
        if (command.isEmpty() || commands != null && !commands.call(host, new JsonObject()).getAsJsonArray().contains(new JsonPrimitive(command))) {
            throw RpcError.badParams("This device has no command \"" + command + "\"");
        }
        JsonObject trigger = new JsonObject();
        trigger.addProperty("command", command);
        trigger.addProperty("parameter", parameter);
        return trigger;
    }

    private static List<String> triggerParameterNames(Device host, String mac) {
        List<String> names = new ArrayList<>();
        for (Device device : host.standIn().getDevices()) {
            if (device.data().get("MacAddress").getAsString().equals(mac) && device.data().has("TriggerParameters")) {
                for (JsonElement parameter : device.data().getAsJsonArray("TriggerParameters")) {
                    names.add(parameter.getAsJsonObject().get("Name").getAsString());
                }
            }
        }
        return names;
    }
}
