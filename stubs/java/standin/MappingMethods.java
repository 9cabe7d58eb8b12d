/*
 * Stand-in device (not part of the program): universe mapping, LED types and colour orders (Led output tab).
 */
package standin;

import java.util.Map;

final class MappingMethods {
    private MappingMethods() {
    }

    static void register(Map<String, Method> methods) {
    }
}
