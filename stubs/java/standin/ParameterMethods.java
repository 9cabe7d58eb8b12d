/*
 * Stand-in device (not part of the program): parameter tabs, parameters, actions, failure handlers and users (device tabs, header login).
 */
package standin;

import java.util.Map;

final class ParameterMethods {
    private ParameterMethods() {
    }

    static void register(Map<String, Method> methods) {
    }
}
