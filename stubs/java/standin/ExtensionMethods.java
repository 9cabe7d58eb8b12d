/*
 * Stand-in device (not part of the program): extensions and extension triggers (Extensions tab, Scanner menu).
 */
package standin;

import java.util.Map;

final class ExtensionMethods {
    private ExtensionMethods() {
    }

    static void register(Map<String, Method> methods) {
    }
}
