/*
 * Stand-in device (not part of the program): recorder, players and loop effects (Scenes tab, Scanner's playing icon).
 * State: "SceneRecordings" (file names), "LoopEffects" (the catalogue: Name, Params with ID, Name, Type, Description,
 * Default, Min, Max), "SceneRecorder" and "ScenePlayers" (made at first use, one per NR_OF_PLAYERS).
 * An effect with parameters works for EFFECT_WORK_MS before it counts as applied; an effect without parameters is
 * applied at once; "Default" is no loop effect ("Effect off"). A synchronised recording has the other devices of the
 * host's non-zero group as slaves; each slave without a recorder adds an entry to SlaveErrorList.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

final class SceneMethods {
    static final long EFFECT_WORK_MS = 1000;
    /** The index of START_SLAVE_FAILED in the program's Recorder.SYNCRECORDERStatus. */
    static final int START_SLAVE_FAILED = 3;

    private SceneMethods() {
    }

    static void register(Map<String, Method> methods) {
        methods.put("getRecordings", (device, params) -> recordings(device).deepCopy());
        methods.put("startRecording", (device, params) -> startRecording(device, params, false));
        methods.put("startSyncRecording", (device, params) -> startRecording(device, params, true));
        methods.put("stopRecording", (device, params) -> {
            JsonObject recorder = recorder(device);
            if (recorder.get("Status").getAsString().equals("RECORDING")) {
                JsonPrimitive file = recorder.getAsJsonPrimitive("Filename");
                if (!recordings(device).contains(file)) {
                    recordings(device).add(file);
                }
                recorder.addProperty("Status", "NOT_RECORDING");
                recorder.remove("Filename");
            }
            return params;
        });
        methods.put("getRecorderStatus", (device, params) -> {
            JsonObject recorder = recorder(device);
            JsonObject status = new JsonObject();
            status.add("Status", recorder.get("Status"));
            if (recorder.has("Filename")) {
                status.add("Filename", recorder.get("Filename"));
            }
            status.addProperty("Errorcode", "No errors");
            if (device.licence("syncrecording")) {
                status.add("SyncStatus", recorder.get("SyncStatus"));
                status.add("SyncSlaves", recorder.get("SyncSlaves"));
                status.add("SlaveErrorList", recorder.get("SlaveErrorList"));
            }
            return status;
        });
        methods.put("getPlayerStatus", (device, params) -> {
            JsonObject player = player(device, params);
            JsonObject status = new JsonObject();
            status.add("PlayerId", params.get("PlayerId"));
            for (String key : new String[]{"Status", "Filename", "Repeats", "StartAtBoot", "SyncPlayback"}) {
                if (player.has(key)) {
                    status.add(key, player.get(key));
                }
            }
            JsonArray all = new JsonArray();
            JsonArray players = players(device);
            for (int i = 0; i < players.size(); i++) {
                JsonObject entry = new JsonObject();
                entry.addProperty("PlayerId", i);
                entry.add("Status", players.get(i).getAsJsonObject().get("Status"));
                all.add(entry);
            }
            status.add("statusArray", all);
            return status;
        });
        methods.put("startPlayer", (device, params) -> {
            JsonObject player = player(device, params);
            if (!player.has("Filename")) {
                throw RpcError.badParams("Player " + (params.get("PlayerId").getAsInt() + 1) + " has no file to play");
            }
            player.addProperty("Status", "PLAY");
            return playerFile(params, player);
        });
        methods.put("stopPlayer", (device, params) -> {
            JsonObject player = player(device, params);
            player.addProperty("Status", "PAUSE");
            return playerFile(params, player);
        });
        methods.put("setPlayerFile", (device, params) -> {
            JsonObject player = player(device, params);
            JsonElement file = params.get("Filename");
            if (file == null || !recordings(device).contains(file)) {
                throw RpcError.badParams("No recording named " + file);
            }
            player.add("Filename", file);
            return params;
        });
        methods.put("setPlayerRepeats", (device, params) -> {
            JsonObject player = player(device, params);
            int repeats = params.get("Repeats").getAsInt();
            if (repeats < 0) {
                throw RpcError.badParams("Repeats must be 0 or more");
            }
            player.addProperty("Repeats", repeats);
            return params;
        });
        methods.put("setPlayerStartAtBoot", (device, params) -> {
            player(device, params).addProperty("StartAtBoot", params.get("Enabled").getAsBoolean());
            return params;
        });
        methods.put("setPlayerMaster", (device, params) -> {
            JsonObject player = player(device, params);
            int value = params.get("Value").getAsInt();
            if (value != 0 && value != 1) {
                throw RpcError.badParams("Value must be 0 or 1");
            }
            player.addProperty("SyncPlayback", value);
            return params;
        });
        methods.put("getAllLoopEffects", (device, params) -> {
            JsonArray names = new JsonArray();
            for (JsonElement effect : catalogue(device)) {
                names.add(effect.getAsJsonObject().get("Name"));
            }
            return names;
        });
        methods.put("setLoopEffect", SceneMethods::setLoopEffect);
        methods.put("getCurrentEffectStatus", (device, params) -> {
            JsonObject player = player(device, params);
            JsonObject status = new JsonObject();
            status.add("PlayerId", params.get("PlayerId"));
            String state;
            if (player.get("Effect").getAsString().equals("Default")) {
                state = "Effect off";
            } else if (System.currentTimeMillis() < player.get("EffectReadyAt").getAsLong()) {
                state = "Effect working";
            } else {
                state = "Effect applied";
            }
            status.addProperty("Status", state);
            return status;
        });
        methods.put("getCurrentEffect", (device, params) -> {
            JsonObject player = player(device, params);
            JsonObject effect = effect(device, player.get("Effect").getAsString());
            JsonObject current = new JsonObject();
            current.add("PlayerId", params.get("PlayerId"));
            current.add("Effect", effect.get("Name"));
            current.add("Params", described(effect, player.getAsJsonObject("EffectParams")));
            return current;
        });
    }

    private static JsonElement startRecording(Device device, JsonObject params, boolean sync) throws RpcError {
        if (!device.licence(sync ? "syncrecording" : "recording")) {
            throw RpcError.badParams("This device has no " + (sync ? "synchronised " : "") + "recording");
        }
        JsonElement file = params.get("Filename");
        if (file == null || !file.isJsonPrimitive() || file.getAsString().isEmpty()) {
            throw RpcError.badParams("A recording needs a Filename");
        }
        JsonObject recorder = recorder(device);
        if (recorder.get("Status").getAsString().equals("RECORDING")) {
            if (recorder.get("Filename").equals(file)) {
                return params;
            }
            throw RpcError.badParams("Already recording " + recorder.get("Filename").getAsString());
        }
        boolean overwrite = params.has("Overwrite") && params.get("Overwrite").getAsBoolean();
        if (!overwrite && recordings(device).contains(file)) {
            throw RpcError.badParams("A recording named " + file.getAsString() + " exists");
        }
        recorder.addProperty("Status", "RECORDING");
        recorder.add("Filename", file);
        recorder.addProperty("Sync", sync);
        // the slaves of a synchronised recording: the other devices in the same non-zero group; one without a recorder fails
        int slaves = 0;
        JsonArray slaveErrors = new JsonArray();
        JsonElement group = device.data().get("GroupId");
        for (Device other : device.standIn().getDevices()) {
            if (sync && other != device && group.getAsInt() != 0 && group.equals(other.data().get("GroupId"))) {
                slaves++;
                if (!other.licence("recording")) {
                    slaveErrors.add(other.data().get("Name").getAsString() + " (" + other.getAddress().getHostAddress() + "): no recorder");
                }
            }
        }
        recorder.addProperty("SyncSlaves", slaves);
        recorder.add("SlaveErrorList", slaveErrors);
        recorder.addProperty("SyncStatus", slaveErrors.size() > 0 ? START_SLAVE_FAILED : 0);
        return params;
    }

    private static JsonElement setLoopEffect(Device device, JsonObject params) throws RpcError {
        JsonObject player = player(device, params);
        JsonObject effect = effect(device, params.get("Effect").getAsString());
        JsonArray wanted = effect.getAsJsonArray("Params");
        JsonObject reply = new JsonObject();
        reply.add("PlayerId", params.get("PlayerId"));
        if (wanted.size() > 0 && !params.has("Params")) {
            // the effect needs values: give its parameters with the values it would run with
            boolean current = player.get("Effect").equals(effect.get("Name"));
            reply.add("Params", described(effect, current ? player.getAsJsonObject("EffectParams") : new JsonObject()));
            return reply;
        }
        JsonObject values = new JsonObject();
        for (JsonElement entry : wanted) {
            values.add(entry.getAsJsonObject().get("Name").getAsString(), entry.getAsJsonObject().get("Default"));
        }
        if (params.has("Params")) {
            for (JsonElement given : params.getAsJsonArray("Params")) {
                String name = given.getAsJsonObject().get("Name").getAsString();
                JsonObject parameter = parameter(effect, name);
                JsonElement value = given.getAsJsonObject().get("Value");
                if (value == null) {
                    continue;
                }
                checkType(parameter, value);
                if (parameter.has("Min") && value.getAsDouble() < parameter.get("Min").getAsDouble()
                        || parameter.has("Max") && value.getAsDouble() > parameter.get("Max").getAsDouble()) {
                    reply.addProperty("Errormsg", name + " must be from " + parameter.get("Min") + " to " + parameter.get("Max"));
                    return reply;
                }
                values.add(name, value);
            }
        }
        player.add("Effect", effect.get("Name"));
        player.add("EffectParams", values);
        player.addProperty("EffectReadyAt", System.currentTimeMillis() + (wanted.size() > 0 ? EFFECT_WORK_MS : 0));
        reply.addProperty("Status", wanted.size() > 0 ? "Effect working" : "Effect applied");
        return reply;
    }

    private static void checkType(JsonObject parameter, JsonElement value) throws RpcError {
        String type = parameter.get("Type").getAsString();
        boolean ok = value.isJsonPrimitive() && (type.equals("BOOLEAN") ? value.getAsJsonPrimitive().isBoolean()
                : value.getAsJsonPrimitive().isNumber() && (!type.equals("INTEGER") || value.getAsDouble() == Math.rint(value.getAsDouble())));
        if (!ok) {
            throw RpcError.badParams(parameter.get("Name").getAsString() + " must be " + type);
        }
    }

    /** The effect's parameters as LoopParam-A, each with its value from values or its default as "Currently". */
    private static JsonArray described(JsonObject effect, JsonObject values) {
        JsonArray list = new JsonArray();
        for (JsonElement entry : effect.getAsJsonArray("Params")) {
            JsonObject parameter = entry.getAsJsonObject();
            JsonObject described = new JsonObject();
            described.add("ID", parameter.get("ID"));
            described.add("Id", parameter.get("ID"));
            for (String key : new String[]{"Name", "Type", "Description"}) {
                described.add(key, parameter.get(key));
            }
            String name = parameter.get("Name").getAsString();
            described.add("Currently", values != null && values.has(name) ? values.get(name) : parameter.get("Default"));
            list.add(described);
        }
        return list;
    }

    private static JsonObject playerFile(JsonObject params, JsonObject player) {
        JsonObject reply = new JsonObject();
        reply.add("PlayerId", params.get("PlayerId"));
        if (player.has("Filename")) {
            reply.add("Filename", player.get("Filename"));
        }
        return reply;
    }

    private static JsonArray recordings(Device device) {
        if (!device.data().has("SceneRecordings")) {
            device.data().add("SceneRecordings", new JsonArray());
        }
        return device.data().getAsJsonArray("SceneRecordings");
    }

    private static JsonArray catalogue(Device device) {
        return device.data().has("LoopEffects") ? device.data().getAsJsonArray("LoopEffects") : new JsonArray();
    }

    private static JsonObject effect(Device device, String name) throws RpcError {
        for (JsonElement effect : catalogue(device)) {
            if (effect.getAsJsonObject().get("Name").getAsString().equals(name)) {
                return effect.getAsJsonObject();
            }
        }
        throw RpcError.badParams("No loop effect named " + name);
    }

    private static JsonObject parameter(JsonObject effect, String name) throws RpcError {
        for (JsonElement parameter : effect.getAsJsonArray("Params")) {
            if (parameter.getAsJsonObject().get("Name").getAsString().equals(name)) {
                return parameter.getAsJsonObject();
            }
        }
        throw RpcError.badParams("Effect " + effect.get("Name").getAsString() + " has no parameter " + name);
    }

    private static JsonObject recorder(Device device) throws RpcError {
        if (!device.licence("recording")) {
            throw RpcError.badParams("This device has no recorder");
        }
        if (!device.data().has("SceneRecorder")) {
            JsonObject recorder = new JsonObject();
            recorder.addProperty("Status", "NOT_RECORDING");
            recorder.addProperty("SyncStatus", 0);
            recorder.addProperty("SyncSlaves", 0);
            recorder.add("SlaveErrorList", new JsonArray());
            device.data().add("SceneRecorder", recorder);
        }
        return device.data().getAsJsonObject("SceneRecorder");
    }

    /** One player per NR_OF_PLAYERS, paused, without a file, no loop effect. */
    private static JsonArray players(Device device) {
        if (!device.data().has("ScenePlayers")) {
            JsonArray players = new JsonArray();
            JsonElement count = device.data().getAsJsonObject("LicenceOptions").get("NR_OF_PLAYERS");
            for (int i = 0; count != null && i < count.getAsInt(); i++) {
                JsonObject player = new JsonObject();
                player.addProperty("Status", "PAUSE");
                player.addProperty("Repeats", 0);
                player.addProperty("StartAtBoot", false);
                player.addProperty("SyncPlayback", 0);
                player.addProperty("Effect", "Default");
                player.add("EffectParams", new JsonObject());
                player.addProperty("EffectReadyAt", 0);
                players.add(player);
            }
            device.data().add("ScenePlayers", players);
        }
        return device.data().getAsJsonArray("ScenePlayers");
    }

    private static JsonObject player(Device device, JsonObject params) throws RpcError {
        JsonElement id = params.get("PlayerId");
        JsonArray players = device.licence("playback") ? players(device) : new JsonArray();
        if (id == null || !id.isJsonPrimitive() || id.getAsInt() < 0 || id.getAsInt() >= players.size()) {
            throw RpcError.badParams("No player " + id + " (players 0 to " + (players.size() - 1) + ")");
        }
        return players.get(id.getAsInt()).getAsJsonObject();
    }
}
