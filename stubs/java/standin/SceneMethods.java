/*
 * Stand-in device (not part of the program): recorder, players and loop effects (Scenes tab, Scanner's playing icon).
 */
package standin;

import java.util.Map;

final class SceneMethods {
    private SceneMethods() {
    }

    static void register(Map<String, Method> methods) {
    }
}
