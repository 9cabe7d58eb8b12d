/*
 * Stand-in device (not part of the program): analog and digital inputs and triggers (Inputs and DMX tabs).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

final class InputMethods {
    static final int DMX_CHANNELS = 512;
    static final int MAX_UNIVERSE = 32767;

    private InputMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("getAnalogSettings", (device, params) -> analog(device).deepCopy());
        methods.put("analogSettings", (device, params) -> {
            JsonObject analog = analog(device);
            int status = number(params, "Status", 0, 2);
            int universe = number(params, "Universe", 0, MAX_UNIVERSE);
            int offset = number(params, "Offset", 0, DMX_CHANNELS - 1);
            analog.addProperty("Status", status);
            analog.addProperty("Universe", universe);
            analog.addProperty("Offset", offset);
            return analog.deepCopy();
        });
        methods.put("getAnalogPortSettings", (device, params) -> analogChannels(device).deepCopy());
        methods.put("analogPortSettings", (device, params) -> {
            JsonArray channels = analogChannels(device);
            int port = number(params, "Port", 0, channels.size() - 1);
            int type = number(params, "Type", 0, 1);
            channels.set(port, new JsonPrimitive(type));
            JsonObject reply = new JsonObject();
            reply.addProperty("Port", port);
            reply.add("Type", channels.get(port));
            return reply;
        });
        methods.put("getDigitalPortSettings", (device, params) -> digital(device).deepCopy());
        methods.put("digitalPortSettings", (device, params) -> {
            JsonObject digital = digital(device);
            digital.addProperty("Status", number(params, "Status", 0, 1));
            return digital.deepCopy();
        });
        methods.put("getExecutorCommands", (device, params) -> commands(device).deepCopy());
        methods.put("getTriggers", (device, params) -> triggers(device).deepCopy());
        methods.put("registerTrigger", (device, params) -> {
            JsonObject trigger = checkedTrigger(device, params);
            JsonArray triggers = triggers(device);
            if (!triggers.contains(trigger)) {
                triggers.add(trigger);
            }
            return triggers.deepCopy();
        });
        methods.put("removeTrigger", (device, params) -> {
            // removing a trigger the device no longer has changes nothing (a resent request)
            triggers(device).remove(checkedTrigger(device, params));
            return params;
        });
        methods.put("storeTriggerList", (device, params) -> {
            JsonObject stored = new JsonObject();
            stored.addProperty("Stored", triggers(device).size());
            return stored;
        });
    }

    private static JsonObject analog(Device device) throws RpcError {
        return section(device, "analogInputs", "AnalogInput").getAsJsonObject();
    }

    private static JsonArray analogChannels(Device device) throws RpcError {
        return section(device, "analogInputs", "AnalogChannels").getAsJsonArray();
    }

    private static JsonObject digital(Device device) throws RpcError {
        return section(device, "digitalInputs", "DigitalInput").getAsJsonObject();
    }

    private static JsonArray commands(Device device) throws RpcError {
        if (!device.data().has("ExecutorCommands")) {
            throw RpcError.badParams("This device has no executor commands");
        }
        return device.data().getAsJsonArray("ExecutorCommands");
    }

    private static JsonArray triggers(Device device) throws RpcError {
        if (!device.data().has("Triggers")) {
            throw RpcError.badParams("This device has no triggers");
        }
        return device.data().getAsJsonArray("Triggers");
    }

    private static JsonElement section(Device device, String option, String key) throws RpcError {
        if (!device.licence(option) || !device.data().has(key)) {
            throw RpcError.badParams("This device has no " + option);
        }
        return device.data().get(key);
    }

    /** The trigger {Name, Channel, Executor} of a registerTrigger or removeTrigger request, checked against what the device has. */
    private static JsonObject checkedTrigger(Device device, JsonObject params) throws RpcError {
        if (!params.has("Command") || !commands(device).contains(params.get("Command"))) {
            throw RpcError.badParams("Unknown command: " + params.get("Command"));
        }
        String executor = params.has("Executor") ? params.get("Executor").getAsString() : "";
        int channels = channels(device, executor);
        if (channels == 0) {
            throw RpcError.badParams("Unknown executor: " + executor);
        }
        JsonObject trigger = new JsonObject();
        trigger.add("Name", params.get("Command"));
        trigger.addProperty("Channel", number(params, "Channel", 0, channels - 1));
        trigger.addProperty("Executor", executor);
        return trigger;
    }

    /** How many channels the executor has on this device; 0 for an executor it does not have. */
    private static int channels(Device device, String executor) throws RpcError {
        JsonObject licence = device.data().getAsJsonObject("LicenceOptions");
        if (executor.equals("Analog ports") && device.licence("analogInputs")) {
            return analogChannels(device).size();
        }
        if (executor.equals("Digital pins") && device.licence("digitalInputs")) {
            return licence.get("NR_OF_DIGITAL_INPUTS").getAsInt();
        }
        if (executor.matches("DMX port [1-9][0-9]*") && device.licence("dmx")
                && Integer.parseInt(executor.substring(9)) <= licence.get("NR_OF_DMX_PORTS").getAsInt()) {
            return DMX_CHANNELS;
        }
        return 0;
    }

    /** An int parameter from min to max, or a bad-params error. */
    static int number(JsonObject params, String key, int min, int max) throws RpcError {
        JsonElement value = params.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || value.getAsDouble() != value.getAsInt() || value.getAsInt() < min || value.getAsInt() > max) {
            throw RpcError.badParams(key + " must be a whole number from " + min + " to " + max + ", not " + value);
        }
        return value.getAsInt();
    }
}
