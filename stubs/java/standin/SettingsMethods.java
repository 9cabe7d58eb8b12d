/*
 * Stand-in device (not part of the program): group, global dimming, reboot and factory reset (Group and Settings tabs).
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;

final class SettingsMethods {
    static final long REBOOT_MILLIS = 3000;
    /** A factory reset restarts the device long enough for the program to lose it and find it again. */
    static final long FACTORY_RESET_MILLIS = 10000;

    private SettingsMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("getGroupId", (device, params) -> group(device));
        methods.put("setGroupId", (device, params) -> {
            int groupId = params.get("GroupId").getAsInt();
            if (groupId < 0) {
                throw RpcError.badParams("GroupId must not be negative");
            }
            device.data().addProperty("GroupId", groupId);
            return group(device);
        });
        methods.put("getGlobalDimming", (device, params) -> {
            checkDimming(device);
            JsonObject dimming = new JsonObject();
            dimming.add("DimmingValue", device.data().get("GlobalDimming"));
            return dimming;
        });
        methods.put("setGlobalDimming", (device, params) -> {
            checkDimming(device);
            float value = params.get("Value").getAsFloat();
            if (value < 0 || value > 1) {
                throw RpcError.badParams("Value must be from 0 to 1");
            }
            device.data().addProperty("GlobalDimming", value);
            return params;
        });
        methods.put("deviceReboot", (device, params) -> {
            device.afterReply(() -> device.reboot(REBOOT_MILLIS));
            return params;
        });
        methods.put("deviceFactoryReset", (device, params) -> {
            device.afterReply(() -> {
                device.reset();
                device.reboot(FACTORY_RESET_MILLIS);
            });
            return params;
        });
    }

    private static JsonObject group(Device device) {
        JsonObject group = new JsonObject();
        group.add("GroupId", device.data().get("GroupId"));
        return group;
    }

    private static void checkDimming(Device device) throws RpcError {
        if (!device.licence("globaldimming")) {
            throw new RpcError(-32001, "Not licensed", "Global dimming is not an option of this device");
        }
    }
}
