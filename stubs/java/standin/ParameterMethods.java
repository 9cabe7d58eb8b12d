/*
 * Stand-in device (not part of the program): parameter tabs, parameters, actions, failure handlers and users (device tabs, header login).
 */
package standin;

import com.google.gson.JsonArray;

import java.util.Map;

final class ParameterMethods {
    private ParameterMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("getParameterList", (device, params) -> {
            if (params.has("OnlyTriggers") && params.get("OnlyTriggers").getAsBoolean()) {
                // the parameters an extension's inputs can fire host commands with
                return device.data().has("TriggerParameters") ? device.data().getAsJsonArray("TriggerParameters") : new JsonArray();
            }
            throw RpcError.badParams("getParameterList needs OnlyTriggers");
        });
    }
}
