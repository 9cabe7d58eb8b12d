/*
 * Stand-in device (not part of the program): group, global dimming, reboot and factory reset (Group and Settings tabs).
 */
package standin;

import java.util.Map;

final class SettingsMethods {
    private SettingsMethods() {
    }

    static void register(Map<String, Method> methods) {
    }
}
