/*
 * Stand-in device (not part of the program): discovery, version, errors, tick, network settings, name, identify.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

final class CoreMethods {
    private CoreMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("manimaDiscovery", (device, params) -> {
            JsonObject data = device.data();
            JsonObject node = new JsonObject();
            for (String key : new String[]{"Name", "MacAddress", "SW", "SWString", "HW", "HWString", "MinGuiVersion", "MinGuiVersionString", "isExtension", "LicenceOptions"}) {
                node.add(key, data.get(key));
            }
            return node;
        });
        methods.put("getVersion", (device, params) -> {
            JsonObject version = new JsonObject();
            for (String key : new String[]{"SW", "SWString", "HW", "HWString"}) {
                version.add(key, device.data().get(key));
            }
            return version;
        });
        methods.put("getErrorList", (device, params) -> {
            // the errors raised since the last call: each entry of the data is raised once its time since boot has come
            JsonArray errors = device.data().getAsJsonArray("Errors");
            int given = device.data().has("ErrorsGiven") ? device.data().get("ErrorsGiven").getAsInt() : 0;
            JsonArray fresh = new JsonArray();
            while (given < errors.size() && errors.get(given).getAsJsonObject().get("time").getAsLong() <= device.uptime()) {
                fresh.add(errors.get(given++));
            }
            device.data().addProperty("ErrorsGiven", given);
            return fresh;
        });
        methods.put("getTick", (device, params) -> {
            JsonObject tick = new JsonObject();
            tick.addProperty("tick", device.uptime());
            return tick;
        });
        methods.put("getNetworkSettings", (device, params) -> {
            JsonObject network = device.data().getAsJsonObject("Network").deepCopy();
            network.add("IPAddress", bytes(device.getAddress().getAddress()));
            return network;
        });
        methods.put("networkSettings", (device, params) -> {
            if (!isOwnMac(device, params.getAsJsonArray("MACAddress"))) {
                return null;
            }
            JsonObject network = device.data().getAsJsonObject("Network");
            network.addProperty("DHCP", params.get("DHCP").getAsBoolean());
            for (String key : new String[]{"NetMask", "Gateway"}) {
                if (params.has(key)) {
                    network.add(key, checkedBytes(params, key, 4));
                }
            }
            InetAddress newAddress = toAddress(checkedBytes(params, "IPAddress", 4));
            device.afterReply(() -> {
                try {
                    device.moveTo(newAddress);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            return params;
        });
        methods.put("getName", (device, params) -> named(device));
        methods.put("setName", (device, params) -> {
            device.data().addProperty("Name", params.get("Name").getAsString());
            return named(device);
        });
        methods.put("getTestEnabled", (device, params) -> testEnabled(device));
        methods.put("enableTest", (device, params) -> {
            device.data().addProperty("TestEnabled", params.get("Enabled").getAsBoolean());
            return testEnabled(device);
        });
    }

    private static JsonObject named(Device device) {
        JsonObject name = new JsonObject();
        name.add("Name", device.data().get("Name"));
        return name;
    }

    private static JsonObject testEnabled(Device device) {
        JsonObject enabled = new JsonObject();
        enabled.addProperty("Enabled", device.data().has("TestEnabled") && device.data().get("TestEnabled").getAsBoolean());
        return enabled;
    }

    /** The request's array of count numbers from 0 to 255 under this key (an address), or a bad-params error. */
    static JsonArray checkedBytes(JsonObject params, String key, int count) throws RpcError {
        JsonArray bytes = params.has(key) && params.get(key).isJsonArray() ? params.getAsJsonArray(key) : null;
        if (bytes == null || bytes.size() != count) {
            throw RpcError.badParams(key + " must hold " + count + " numbers");
        }
        for (JsonElement part : bytes) {
            if (part.getAsInt() < 0 || part.getAsInt() > 255) {
                throw RpcError.badParams(key + " must hold numbers from 0 to 255");
            }
        }
        return bytes;
    }

    static JsonArray bytes(byte[] address) {
        JsonArray array = new JsonArray();
        for (byte b : address) {
            array.add(b & 0xff);
        }
        return array;
    }

    static InetAddress toAddress(JsonArray array) {
        byte[] address = new byte[array.size()];
        for (int i = 0; i < address.length; i++) {
            address[i] = (byte) array.get(i).getAsInt();
        }
        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A MAC address as the program sends it ([2,252,0,0,0,16]) in the text form of the data ("02:FC:00:00:00:10"). */
    static String macString(JsonArray mac) {
        StringBuilder text = new StringBuilder();
        for (JsonElement part : mac) {
            text.append(text.length() > 0 ? ":" : "").append(String.format("%02X", part.getAsInt()));
        }
        return text.toString();
    }

    static JsonArray macArray(String mac) {
        JsonArray array = new JsonArray();
        for (String part : mac.split(":")) {
            array.add(Integer.parseInt(part, 16));
        }
        return array;
    }

    static boolean isOwnMac(Device device, JsonArray mac) {
        return macString(mac).equals(device.data().get("MacAddress").getAsString());
    }
}
