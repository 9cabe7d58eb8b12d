/*
 * Stand-in device (not part of the program): LED segments and their effects (Segments tab).
 */
package standin;

import java.util.Map;

final class SegmentMethods {
    private SegmentMethods() {
    }

    static void register(Map<String, Method> methods) {
    }
}
