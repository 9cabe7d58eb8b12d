/*
 * Stand-in device (not part of the program): one JSON-RPC method.
 * It returns the reply's result, or null when the device does not answer (a broadcast meant for another device).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

interface Method {
    JsonElement call(Device device, JsonObject params) throws RpcError;
}
