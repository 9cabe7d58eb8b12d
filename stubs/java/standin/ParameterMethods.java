/*
 * Stand-in device (not part of the program): parameter tabs, parameters, actions, failure handlers and users (device tabs, header login).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ParameterMethods {
    /** Keys of the data file that only the stand-in reads; they are left out of replies. */
    private static final List<String> OWN_KEYS = List.of("Level", "WriteLevel", "Default", "Categories", "Parameters");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)}");
    private static final List<String> COLOURS = List.of("", "R", "G", "B", "W");

    private ParameterMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("getTabList", (device, params) -> {
            int level = level(device, params);
            JsonArray tabs = new JsonArray();
            for (JsonObject tab : visible(device.data().getAsJsonArray("ParameterTabs"), level)) {
                tabs.add(wire(tab));
            }
            return tabs;
        });
        methods.put("getCategoryList", (device, params) -> {
            int level = level(device, params);
            JsonArray categories = new JsonArray();
            for (JsonObject category : visible(tab(device, params.get("Tab").getAsString(), level).getAsJsonArray("Categories"), level)) {
                // a category without buttons or column rules goes as its plain name
                JsonObject wire = wire(category);
                categories.add(wire.size() == 1 ? wire.get("Name") : wire);
            }
            return categories;
        });
        methods.put("getParameterList", (device, params) -> {
            if (params.has("OnlyTriggers") && params.get("OnlyTriggers").getAsBoolean()) {
                // the parameters an extension's inputs can fire host commands with
                return device.data().has("TriggerParameters") ? device.data().getAsJsonArray("TriggerParameters") : new JsonArray();
            }
            if (!params.has("Category")) {
                throw RpcError.badParams("getParameterList needs Category or OnlyTriggers");
            }
            int level = level(device, params);
            boolean values = !params.has("IncludeValues") || params.get("IncludeValues").getAsBoolean();
            JsonArray parameters = new JsonArray();
            for (JsonObject parameter : visible(category(device, params.get("Category").getAsString(), level).getAsJsonArray("Parameters"), level)) {
                JsonObject wire = parameter(device, parameter, level);
                if (!values) {
                    wire.remove("Val");
                }
                parameters.add(wire);
            }
            return parameters;
        });
        methods.put("getParameter", (device, params) -> {
            int level = level(device, params);
            return parameter(device, find(device, params.get("Name").getAsString(), level), level);
        });
        methods.put("setParameter", (device, params) -> {
            int level = level(device, params);
            JsonObject parameter = find(device, params.get("Name").getAsString(), level);
            if (!mutable(parameter, level) || isTrue(parameter, "Locked")) {
                throw new RpcError(-32001, "Permission denied", parameter.get("Name").getAsString() + " cannot be changed at this user level");
            }
            store(parameter, params.get("Value"));
            return params;
        });
        methods.put("callAction", ParameterMethods::callAction);
        methods.put("getFailures", (device, params) -> device.data().getAsJsonArray("Failures"));
        methods.put("getSolutions", (device, params) -> {
            JsonArray solutions = new JsonArray();
            for (JsonElement solution : device.data().getAsJsonArray("Solutions")) {
                solutions.add(solution(solution.getAsJsonObject(), null));
            }
            return solutions;
        });
        methods.put("addFailureHandler", ParameterMethods::addFailureHandler);
        methods.put("removeFailureHandler", (device, params) -> {
            int id = params.get("id").getAsInt();
            JsonArray handlers = device.data().getAsJsonArray("FailureHandlers");
            for (int i = 0; i < handlers.size(); i++) {
                if (handlers.get(i).getAsJsonObject().get("id").getAsInt() == id) {
                    handlers.remove(i);
                    return params;
                }
            }
            throw RpcError.badParams("No action handler " + id);
        });
        methods.put("getUser", (device, params) -> {
            // a broadcast: only the device with that MAC address answers
            if (!CoreMethods.isOwnMac(device, params.getAsJsonArray("MACAddress"))) {
                return null;
            }
            JsonObject user = user(device, params);
            if (user == null) {
                return JsonNull.INSTANCE;
            }
            JsonObject reply = new JsonObject();
            reply.add("Name", user.get("Name"));
            reply.add("Code", user.get("Code"));
            return reply;
        });
    }

    private static JsonElement callAction(Device device, JsonObject params) throws RpcError {
        int level = level(device, params);
        String name = params.get("Name").getAsString();
        JsonObject actions = device.data().getAsJsonObject("ParameterActions");
        if (actions == null || !actions.has(name) || !visible(actions.getAsJsonObject(name), level)) {
            throw RpcError.badParams("No action " + name);
        }
        JsonObject action = actions.getAsJsonObject(name);
        JsonObject inputs = new JsonObject();
        if (params.has("Parameters")) {
            for (JsonElement input : params.getAsJsonArray("Parameters")) {
                inputs.add(input.getAsJsonObject().get("Name").getAsString(), input.getAsJsonObject().get("Value"));
            }
        }
        if (action.has("Requires")) {
            for (JsonElement required : action.getAsJsonArray("Requires")) {
                if (!inputs.has(required.getAsString()) || inputs.get(required.getAsString()).isJsonNull()) {
                    throw RpcError.badParams(name + " needs a value for " + required.getAsString());
                }
            }
        }
        if (action.has("Dialog")) {
            JsonObject dialog = action.getAsJsonObject("Dialog").deepCopy();
            if (dialog.has("Description")) {
                dialog.addProperty("Description", fill(device, dialog.get("Description").getAsString(), inputs));
            }
            JsonObject reply = new JsonObject();
            reply.add("Dialog", dialog);
            return reply;
        }
        if (action.has("Set")) {
            for (Map.Entry<String, JsonElement> set : action.getAsJsonObject("Set").entrySet()) {
                store(find(device, set.getKey(), Integer.MAX_VALUE), value(device, set.getValue(), inputs));
            }
        }
        if (action.has("SetDefault")) {
            JsonObject parameter = find(device, value(device, action.get("SetDefault"), inputs).getAsString(), level);
            if (!parameter.has("Default")) {
                throw RpcError.badParams(parameter.get("Name").getAsString() + " has no default");
            }
            store(parameter, parameter.get("Default"));
        }
        return new JsonPrimitive("Action called");
    }

    private static JsonElement addFailureHandler(Device device, JsonObject params) throws RpcError {
        JsonObject failureParams = params.getAsJsonObject("failure");
        JsonObject failure = byId(device.data().getAsJsonArray("Failures"), failureParams.get("id").getAsInt(), "trigger");
        int usrCtx = failureParams.get("failureUserdata").getAsInt();
        JsonObject parameter = null;
        for (JsonObject candidate : allParameters(device)) {
            if (candidate.has("usrCtx") && candidate.get("usrCtx").getAsInt() == usrCtx) {
                parameter = candidate;
            }
        }
        if (parameter == null || !failure.get("category").getAsString().equals(string(parameter, "failureCategory"))) {
            throw RpcError.badParams("No parameter with usrCtx " + usrCtx + " for the trigger " + failure.get("name").getAsString());
        }
        JsonObject solutionParams = params.getAsJsonObject("solution");
        JsonObject values = new JsonObject();
        for (JsonElement value : solutionParams.getAsJsonArray("parameters")) {
            values.add(value.getAsJsonObject().get("id").getAsString(), value.getAsJsonObject().get("value"));
        }
        JsonObject solutionData = byId(device.data().getAsJsonArray("Solutions"), solutionParams.get("id").getAsInt(), "action");
        JsonObject solution = solution(solutionData, values);
        int preDelay = 0;
        for (JsonElement solutionParameter : solution.getAsJsonArray("parameters")) {
            if (solutionParameter.getAsJsonObject().get("Name").getAsString().equals("Delay (ms)")) {
                preDelay = solutionParameter.getAsJsonObject().get("Currently").getAsInt();
            }
        }
        JsonArray handlers = device.data().getAsJsonArray("FailureHandlers");
        int id = 1;
        int priority = 1;
        for (JsonElement handler : handlers) {
            id = Math.max(id, handler.getAsJsonObject().get("id").getAsInt() + 1);
            priority += handler.getAsJsonObject().get("failureUserData").getAsInt() == usrCtx ? 1 : 0;
        }
        JsonObject handler = new JsonObject();
        handler.addProperty("id", id);
        handler.add("failure", failure.deepCopy());
        solution.remove("canRetry");
        solution.remove("selfRecoverable");
        handler.add("solution", solution);
        // the firmware tries a solution that can be retried three times
        handler.addProperty("maxRetries", isTrue(solutionData, "canRetry") ? 3 : 0);
        handler.addProperty("priority", priority);
        handler.addProperty("shouldCancel", false);
        handler.addProperty("removeEnabled", true);
        handler.addProperty("preDelay", preDelay);
        handler.addProperty("failureUserData", usrCtx);
        handler.addProperty("solutionUserData", 0);
        handler.addProperty("active", false);
        handlers.add(handler);
        return params;
    }

    /** A solution as sent: its parameters with both id spellings, and with the given values as Currently. */
    private static JsonObject solution(JsonObject data, JsonObject values) throws RpcError {
        JsonObject solution = data.deepCopy();
        for (JsonElement element : solution.getAsJsonArray("parameters")) {
            JsonObject parameter = element.getAsJsonObject();
            parameter.add("ID", parameter.get("Id"));
            if (values == null) {
                continue;
            }
            JsonElement value = values.get(parameter.get("Id").getAsString());
            if (value == null || value.isJsonNull()) {
                value = parameter.get("Currently");
            }
            if (value == null || !fits(parameter.get("Type").getAsString(), value)) {
                throw RpcError.badParams(parameter.get("Name").getAsString() + " needs a value of type " + parameter.get("Type").getAsString());
            }
            parameter.add("Currently", value);
        }
        return solution;
    }

    private static boolean fits(String type, JsonElement value) {
        switch (type) {
            case "INTEGER":
                return isNumber(value) && value.getAsDouble() == Math.rint(value.getAsDouble());
            case "FLOATING":
                return isNumber(value);
            case "BOOLEAN":
                return isBoolean(value);
            case "BOOLARRAY":
                return value.isJsonArray();
            default:
                return false;
        }
    }

    /** Stores a new value in a parameter, in the form the device gives it back, after checking it against the parameter's type. */
    private static void store(JsonObject parameter, JsonElement value) throws RpcError {
        String name = parameter.get("Name").getAsString();
        String type = parameter.get("Type").getAsString().toUpperCase();
        RpcError wrong = RpcError.badParams(name + " needs a value of type " + type);
        if (value == null) {
            throw wrong;
        }
        switch (type) {
            case "FLOAT":
                if (!isNumber(value)) {
                    throw wrong;
                }
                parameter.add("Val", value);
                break;
            case "INT":
                if (!isNumber(value) || value.getAsDouble() != Math.rint(value.getAsDouble())) {
                    throw wrong;
                }
                parameter.addProperty("Val", value.getAsLong());
                break;
            case "BOOL":
                if (!isBoolean(value)) {
                    throw wrong;
                }
                parameter.add("Val", value);
                break;
            case "STRING":
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    throw wrong;
                }
                parameter.add("Val", value);
                break;
            case "DROPDOWN":
                boolean known = false;
                for (JsonElement option : parameter.getAsJsonArray("Val")) {
                    boolean chosen = value.isJsonPrimitive() && option.getAsJsonObject().get("L").getAsString().equals(value.getAsString());
                    known |= chosen;
                }
                if (!known) {
                    throw RpcError.badParams(name + " has no option " + value);
                }
                for (JsonElement option : parameter.getAsJsonArray("Val")) {
                    option.getAsJsonObject().addProperty("V", option.getAsJsonObject().get("L").getAsString().equals(value.getAsString()));
                }
                break;
            case "BOOLARRAY":
                JsonArray states = parameter.getAsJsonArray("Val");
                if (!value.isJsonArray() || value.getAsJsonArray().size() != states.size()) {
                    throw RpcError.badParams(name + " needs " + states.size() + " true/false values");
                }
                for (int i = 0; i < states.size(); i++) {
                    if (!isBoolean(value.getAsJsonArray().get(i))) {
                        throw wrong;
                    }
                }
                for (int i = 0; i < states.size(); i++) {
                    states.get(i).getAsJsonObject().add("V", value.getAsJsonArray().get(i));
                }
                break;
            case "SCENE":
                storeScene(parameter.getAsJsonObject("Val"), value, wrong);
                break;
            default:
                throw wrong;
        }
    }

    /** The program writes a scene as {Name, Values, EnableChannel, ChannelToggles, RgbValue} and reads it as {Name, Value, EnableChannel, Colors, ChannelToggles}. */
    private static void storeScene(JsonObject scene, JsonElement value, RpcError wrong) throws RpcError {
        int channels = scene.getAsJsonArray("Value").size();
        if (!value.isJsonObject() || !value.getAsJsonObject().has("Values")) {
            throw wrong;
        }
        JsonObject sent = value.getAsJsonObject();
        JsonArray levels = sent.getAsJsonArray("Values");
        JsonArray enabled = sent.has("EnableChannel") ? sent.getAsJsonArray("EnableChannel") : scene.getAsJsonArray("EnableChannel");
        JsonArray colours = new JsonArray();
        if (levels.size() != channels || enabled.size() != scene.getAsJsonArray("EnableChannel").size()) {
            throw RpcError.badParams("The scene needs " + channels + " channels");
        }
        for (JsonElement level : levels) {
            if (!isNumber(level) || level.getAsInt() < 0 || level.getAsInt() > 255) {
                throw RpcError.badParams("Scene levels go from 0 to 255");
            }
        }
        for (int i = 0; i < channels; i++) {
            JsonElement colour = sent.has("RgbValue") && sent.getAsJsonArray("RgbValue").size() > i ? sent.getAsJsonArray("RgbValue").get(i) : scene.getAsJsonArray("Colors").get(i);
            String text = colour.isJsonNull() ? "" : colour.getAsString();
            if (!COLOURS.contains(text)) {
                throw RpcError.badParams("Scene colours are R, G, B, W or empty");
            }
            colours.add(text);
        }
        scene.add("Value", levels);
        scene.add("EnableChannel", enabled);
        scene.add("Colors", colours);
    }

    /** A parameter as the device gives it at this user level, with its action handlers. */
    private static JsonObject parameter(Device device, JsonObject data, int level) {
        JsonObject parameter = wire(data);
        parameter.addProperty("Mutable", mutable(data, level));
        if (data.has("usrCtx") && device.data().has("FailureHandlers")) {
            JsonArray handlers = new JsonArray();
            for (JsonElement handler : device.data().getAsJsonArray("FailureHandlers")) {
                if (handler.getAsJsonObject().get("failureUserData").getAsInt() == data.get("usrCtx").getAsInt()) {
                    handlers.add(handler);
                }
            }
            parameter.add("failureHandlers", handlers);
        }
        return parameter;
    }

    private static boolean mutable(JsonObject parameter, int level) {
        return isTrue(parameter, "Mutable") && (!parameter.has("WriteLevel") || parameter.get("WriteLevel").getAsInt() <= level);
    }

    /** Fills {Name} with a request input or, failing that, the parameter's value. */
    private static String fill(Device device, String text, JsonObject inputs) throws RpcError {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            JsonElement value = value(device, new JsonPrimitive(matcher.group()), inputs);
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value.isJsonPrimitive() ? value.getAsString() : value.toString()));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    /** A value of an action: "{Name}" stands for a request input or, failing that, the value of that parameter. */
    private static JsonElement value(Device device, JsonElement source, JsonObject inputs) throws RpcError {
        if (!source.isJsonPrimitive() || !source.getAsString().matches("\\{[^}]+}")) {
            return source;
        }
        String name = source.getAsString().substring(1, source.getAsString().length() - 1);
        if (inputs.has(name)) {
            return inputs.get(name);
        }
        JsonObject parameter = find(device, name, Integer.MAX_VALUE);
        return parameter.has("Val") ? parameter.get("Val") : JsonNull.INSTANCE;
    }

    private static JsonObject user(Device device, JsonObject params) {
        if (params.has("Code") && device.data().has("Users")) {
            for (JsonElement user : device.data().getAsJsonArray("Users")) {
                if (user.getAsJsonObject().get("Code").getAsString().equals(params.get("Code").getAsString())) {
                    return user.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The user level of a request: that of the user whose code it carries, 0 without one. */
    private static int level(Device device, JsonObject params) {
        JsonObject user = user(device, params);
        return user == null ? 0 : user.get("Level").getAsInt();
    }

    private static boolean visible(JsonObject item, int level) {
        return !item.has("Level") || item.get("Level").getAsInt() <= level;
    }

    private static List<JsonObject> visible(JsonArray items, int level) {
        List<JsonObject> shown = new ArrayList<>();
        if (items != null) {
            for (JsonElement item : items) {
                if (visible(item.getAsJsonObject(), level)) {
                    shown.add(item.getAsJsonObject());
                }
            }
        }
        return shown;
    }

    private static JsonObject tab(Device device, String name, int level) throws RpcError {
        for (JsonObject tab : visible(device.data().getAsJsonArray("ParameterTabs"), level)) {
            if (tab.get("Name").getAsString().equals(name)) {
                return tab;
            }
        }
        throw RpcError.badParams("No tab " + name);
    }

    private static JsonObject category(Device device, String name, int level) throws RpcError {
        for (JsonObject tab : visible(device.data().getAsJsonArray("ParameterTabs"), level)) {
            for (JsonObject category : visible(tab.getAsJsonArray("Categories"), level)) {
                if (category.get("Name").getAsString().equals(name)) {
                    return category;
                }
            }
        }
        throw RpcError.badParams("No category " + name);
    }

    /** The parameter with this name that the user level sees. */
    private static JsonObject find(Device device, String name, int level) throws RpcError {
        for (JsonObject tab : visible(device.data().getAsJsonArray("ParameterTabs"), level)) {
            for (JsonObject category : visible(tab.getAsJsonArray("Categories"), level)) {
                for (JsonObject parameter : visible(category.getAsJsonArray("Parameters"), level)) {
                    if (parameter.get("Name").getAsString().equals(name)) {
                        return parameter;
                    }
                }
            }
        }
        throw RpcError.badParams("No parameter " + name);
    }

    private static List<JsonObject> allParameters(Device device) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject tab : visible(device.data().getAsJsonArray("ParameterTabs"), Integer.MAX_VALUE)) {
            for (JsonObject category : visible(tab.getAsJsonArray("Categories"), Integer.MAX_VALUE)) {
                all.addAll(visible(category.getAsJsonArray("Parameters"), Integer.MAX_VALUE));
            }
        }
        return all;
    }

    private static JsonObject byId(JsonArray items, int id, String what) throws RpcError {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        throw RpcError.badParams("No " + what + " " + id);
    }

    /** A copy without the keys only the stand-in reads. */
    private static JsonObject wire(JsonObject data) {
        JsonObject copy = data.deepCopy();
        OWN_KEYS.forEach(copy::remove);
        return copy;
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static boolean isTrue(JsonObject object, String key) {
        return object.has(key) && object.get(key).getAsBoolean();
    }

    private static boolean isNumber(JsonElement value) {
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
    }

    private static boolean isBoolean(JsonElement value) {
        return value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
    }
}
