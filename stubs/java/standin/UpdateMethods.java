/*
 * Stand-in device (not part of the program): firmware upload over HTTP and the update's result (Update tab).
 */
package standin;

import java.util.Map;

final class UpdateMethods {
    private UpdateMethods() {
    }

    static void register(Map<String, Method> methods) {
    }

    /** The body of POST /updatefw/; returns the text of the HTTP reply. */
    static String upload(Device device, byte[] firmware) {
        return "Firmware update is not supported";
    }
}
