/*
 * Stand-in device (not part of the program): DMX ports (DMX tab).
 */
package standin;

import java.util.Map;

final class DmxMethods {
    private DmxMethods() {
    }

    static void register(Map<String, Method> methods) {
    }
}
