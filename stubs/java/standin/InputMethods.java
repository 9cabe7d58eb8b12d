/*
 * Stand-in device (not part of the program): analog and digital inputs and triggers (Inputs and DMX tabs).
 */
package standin;

import java.util.Map;

final class InputMethods {
    private InputMethods() {
    }

    static void register(Map<String, Method> methods) {
    }
}
