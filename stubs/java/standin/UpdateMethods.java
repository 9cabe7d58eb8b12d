/*
 * Stand-in device (not part of the program): firmware upload over HTTP and the update's result (Update tab).
 * A file is a firmware image for this device when its bytes name the device's HWString (e.g. "Magnus");
 * installing one raises SW by 1 and the last number of SWString. After each upload the device reboots:
 * it is silent on UDP for UpdateRebootMillis, then getUpdateSuccesFlag tells whether the image was installed.
 */
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class UpdateMethods {
    private UpdateMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("getUpdateSuccesFlag", (device, params) -> {
            JsonObject flag = new JsonObject();
            flag.addProperty("Value", device.data().get("UpdateInstalled").getAsBoolean());
            return flag;
        });
    }

    /** The body of POST /updatefw/; returns the text of the HTTP reply. */
    static String upload(Device device, byte[] firmware) {
        JsonObject data = device.data();
        boolean forThisHardware = new String(firmware, StandardCharsets.ISO_8859_1).contains(data.get("HWString").getAsString());
        data.addProperty("UpdateInstalled", forThisHardware);
        if (forThisHardware) {
            data.addProperty("SW", data.get("SW").getAsInt() + 1);
            String sw = data.get("SWString").getAsString();
            int last = sw.lastIndexOf('.') + 1;
            data.addProperty("SWString", sw.substring(0, last) + (Integer.parseInt(sw.substring(last)) + 1));
        }
        device.reboot(data.get("UpdateRebootMillis").getAsLong());
        return "Received " + firmware.length + " bytes, rebooting";
    }
}
