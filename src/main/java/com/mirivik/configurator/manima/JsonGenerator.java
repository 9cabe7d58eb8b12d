/*
 * Builds the JSON-RPC request objects sent to a Manima device. Each static factory pairs a fixed
 * numeric id with a method name in a new JsonRPCCall and adds named params, so the key spelling
 * and value shapes here are what the device receives. Player and DMX numbers are taken one-based
 * and sent zero-based. MAC and IP addresses are turned into unsigned int arrays. Several factories
 * attach the user's password as Code when a User is given. getGson lazily builds one shared Gson
 * that drops annotated fields and serializes SegmentEffect with its own adapter.
 */
package com.mirivik.configurator.manima;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;

import org.jetbrains.annotations.NotNull;

public class JsonGenerator {
    /**
     * Shared Gson, null until the first getGson call builds it and reused by every later call.
     */
    static Gson gson = null;

    /**
     * Because of the null check, the builder setup below runs only once per process, so edits to
     * it affect only the first build.
     */
    public static Gson getGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // A field is left out of the JSON whenever it carries SkipSerialisation,
                    // whatever its value or type.
                    return (f.getAnnotation(SkipSerialisation.class) != null);
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // No class is excluded as a whole; filtering happens only per field through
                    // the annotation check above.
                    return false;
                }
            });
            // SegmentEffect values are written by its nested serializer instead of Gson's default
            // field-by-field reflection.
            builder.registerTypeAdapter(SegmentEffect.class, new SegmentEffect.SegmentEffectJsonSerializer());
            gson = builder.create();
        }
        return gson;
    }

    /**
     * Maps a request id to a call that takes no params and whose method name is fixed by that id.
     * For example, getCall(7) gives id 7 with method getVersion. Any id not listed, including ids
     * used by the factories below such as 6 or 14, reaches default and throws a RuntimeException
     * with no message, so callers must pass only the listed ids.
     */
    @NotNull
    public static JsonRPCCall getCall(int id) {
        switch (id) {
            case 3:
                return new JsonRPCCall(id, "getNetworkSettings");
            case 7:
                return new JsonRPCCall(id, "getVersion");
            case 8:
                return new JsonRPCCall(id, "getOptions");
            case 16:
                return new JsonRPCCall(id, "getAllLedTypes");
            case 17:
                return new JsonRPCCall(id, "getRecordings");
            case 23:
                return new JsonRPCCall(id, "stopRecording");
            case 24:
                return new JsonRPCCall(id, "getRecorderStatus");
            case 34:
                return new JsonRPCCall(id, "storeTriggerList");
            case 55:
                return new JsonRPCCall(id, "getGlobalDimming");
            case 56:
                return new JsonRPCCall(id, "deviceReboot");
            case 62:
                return new JsonRPCCall(id, "getSegments");
            case 68:
                return new JsonRPCCall(id, "getErrorList");
            case 81:
                return new JsonRPCCall(id, "getFailures");
            case 82:
                return new JsonRPCCall(id, "getSolutions");
            case 0xff:
                return new JsonRPCCall(id, "manimaDiscovery");
            default:
                throw new RuntimeException();
        }

    }

    /**
     * Id 6 asks for one port's universe mapping; the port number is sent unchanged, unlike player
     * and DMX numbers.
     */
    public static JsonRPCCall getMappingTable(int portnr) {
        JsonRPCCall mapping = new JsonRPCCall(6, "getMappingPorts");
        mapping.addParam("Port", portnr);
        return mapping;
    }

    public static JsonRPCCall setLedtypes(int portnr, String ledType) {
        JsonRPCCall ledTypes = new JsonRPCCall(14, "setLedType");
        ledTypes.addParam("Port", portnr);
        ledTypes.addParam("LEDType", ledType);
        return ledTypes;
    }

    /**
     * The list is added as given, so its element order is the order of the ColorOrder array in the
     * request.
     */
    public static JsonRPCCall setLedColorOrder(int portnr, List<String> colorOrder) {
        JsonRPCCall ledTypes = new JsonRPCCall(52, "setLedColorOrder");
        ledTypes.addParam("Port", portnr);
        ledTypes.addParam("ColorOrder", colorOrder);
        return ledTypes;
    }


    public static JsonRPCCall getLedColorOrder(int portnr) {
        JsonRPCCall ledTypes = new JsonRPCCall(53, "getLedColorOrder");
        ledTypes.addParam("Port", portnr);
        return ledTypes;
    }

    public static JsonRPCCall getLedColors() {
        JsonRPCCall ledTypes = new JsonRPCCall(51, "getLedColors");
        return ledTypes;
    }

    public static JsonRPCCall setPlayerFile(int playerId, String file) {
        JsonRPCCall command = new JsonRPCCall(19, "setPlayerFile");
        // playerId is one-based here and the device gets a zero-based index, e.g. player 1 is sent
        // as PlayerId 0; the same offset is applied in every player call below.
        command.addParam("PlayerId", playerId - 1);
        command.addParam("Filename", file);
        return command;
    }

    public static JsonRPCCall setPlayerStartBoot(int playerId, boolean enabled) {
        JsonRPCCall command = new JsonRPCCall(25, "setPlayerStartAtBoot");
        command.addParam("PlayerId", playerId - 1);
        command.addParam("Enabled", enabled);
        return command;
    }

    public static JsonRPCCall setPlayerSyncPlayback(int playerId, boolean enabled) {
        JsonRPCCall command = new JsonRPCCall(41, "setPlayerMaster");
        command.addParam("PlayerId", playerId-1);
        // The flag is sent as the number 1 or 0 rather than as a JSON boolean, unlike Enabled in
        // setPlayerStartBoot.
        command.addParam("Value", enabled?1:0);

        return command;
    }

    public static JsonRPCCall getAllLoopEffects() {
        JsonRPCCall command = new JsonRPCCall(58, "getAllLoopEffects");
        return command;
    }

    public static JsonRPCCall getSegmentEffect(int segmentId) {
        JsonRPCCall command = new JsonRPCCall(69, "getSegmentEffect");
        command.addParam("SegmentId",segmentId);
        return command;
    }

    public static JsonRPCCall getAllSegmentEffects() {
        JsonRPCCall command = new JsonRPCCall(67, "getAllSegmentEffects");
        // IncludeParams is fixed to true, so callers cannot ask for effects without their params
        // through this factory.
        command.addParam("IncludeParams", true);
        return command;
    }

    /**
     * Params is added only when the list is non-null and non-empty; otherwise the request carries
     * just PlayerId and Effect.
     */
    public static JsonRPCCall setLoopEffect(int playerId, String effectname, ArrayList<LoopParameter> parameters) {
        JsonRPCCall command = new JsonRPCCall(59, "setLoopEffect");
        command.addParam("PlayerId", playerId - 1);
        command.addParam("Effect", effectname);
        if (parameters != null && parameters.size() > 0) {
            ArrayList<HashMap<String, Object>> array = new ArrayList<>();
            for (LoopParameter parameter : parameters) {
                HashMap<String, Object> parameterMap = new HashMap<>();
                parameterMap.put("Name", parameter.name);
                // Each entry sends the parameter's pending newValue under capitalised Name and
                // Value keys, unlike the lower-case id and value keys in addFailureHandler.
                parameterMap.put("Value", parameter.newValue.getValue());
                array.add(parameterMap);
            }
            command.addParam("Params", array);
        }
        return command;
    }

    /**
     * Nests two objects: solution as {id, parameters: [{id, value}, ...]} and failure as {id,
     * failureUserdata}. solutionParameters is looped over with no null check, so it must be
     * non-null; an empty list yields an empty parameters array.
     */
    public static JsonRPCCall addFailureHandler(int failureId, int solutionId, int failureUserData, ArrayList<LoopParameter> solutionParameters) {
        JsonRPCCall command = new JsonRPCCall(84, "addFailureHandler");
        HashMap<String, Object> solution = new HashMap<>();
        solution.put("id", solutionId);
        ArrayList<HashMap<String, Object>> array = new ArrayList<>();
        for (LoopParameter parameter : solutionParameters) {
            HashMap<String, Object> parameterMap = new HashMap<>();
            parameterMap.put("id", parameter.id);
            parameterMap.put("value", parameter.newValue.getValue());
            array.add(parameterMap);
        }
        solution.put("parameters", array);
        HashMap<String, Object> failure = new HashMap<>();
        failure.put("id",failureId);
        failure.put("failureUserdata",failureUserData);

        command.addParam("solution", solution);
        command.addParam("failure",failure);
        return command;
    }

    public static JsonRPCCall removeFailureHandler(FailureHandler handler) {
        JsonRPCCall command = new JsonRPCCall(85, "removeFailureHandler");
        // Only the handler's id is sent; no other field of the handler is read.
        command.addParam("id", handler.id);
        return command;
    }

    public static JsonRPCCall getLoopEffect(int playerId) {
        // Id 61 uses the device method name getCurrentEffect, not the factory's name.
        JsonRPCCall command = new JsonRPCCall(61, "getCurrentEffect");
        command.addParam("PlayerId", playerId - 1);
        return command;
    }

    public static JsonRPCCall getLoopEffectStatus(int playerId) {
        JsonRPCCall command = new JsonRPCCall(60, "getCurrentEffectStatus");
        command.addParam("PlayerId", playerId - 1);
        return command;
    }

    /**
     * Both segment ids are sent as given, with no one-based offset.
     */
    public static JsonRPCCall editSegmentID(int oldId, int newId) {
        JsonRPCCall command = new JsonRPCCall(70, "editSegmentId");
        command.addParam("OldId",oldId);
        command.addParam("NewId",newId);
        return command;

    }

    public static JsonRPCCall getGroupId() {
        JsonRPCCall command = new JsonRPCCall(44, "getGroupId");
        return command;
    }

    public static JsonRPCCall setGroupId(int groupId) {
        JsonRPCCall command = new JsonRPCCall(45, "setGroupId");
        command.addParam("GroupId", groupId);
        return command;
    }

    public static JsonRPCCall setPlayerRepeats(int playerId, int repeats) {
        JsonRPCCall command = new JsonRPCCall(26, "setPlayerRepeats");
        command.addParam("PlayerId", playerId - 1);
        command.addParam("Repeats", repeats);
        return command;
    }

    static JsonRPCCall getLedtypes(int portnr) {
        JsonRPCCall ledTypes = new JsonRPCCall(15, "getLedType");
        ledTypes.addParam("Port", portnr);
        return ledTypes;
    }

    static JsonRPCCall getPlayerStatus(int playerNr) {
        JsonRPCCall ledTypes = new JsonRPCCall(18, "getPlayerStatus");
        ledTypes.addParam("PlayerId", playerNr - 1);
        return ledTypes;
    }


    static JsonRPCCall startPlayer(int playerNr) {
        JsonRPCCall ledTypes = new JsonRPCCall(20, "startPlayer");
        ledTypes.addParam("PlayerId", playerNr - 1);
        return ledTypes;
    }

    static JsonRPCCall stopPlayer(int playerNr) {
        JsonRPCCall ledTypes = new JsonRPCCall(21, "stopPlayer");
        ledTypes.addParam("PlayerId", playerNr - 1);
        return ledTypes;
    }

    /**
     * Both variants share id 22 and differ only in method name; Overwrite is sent as true in every
     * case.
     */
    static JsonRPCCall startRecorder(String fileName, boolean sync) {
        JsonRPCCall startRecorder;
        if (sync) {
            startRecorder = new JsonRPCCall(22, "startSyncRecording");
        } else {
            startRecorder = new JsonRPCCall(22, "startRecording");
        }
        startRecorder.addParam("Overwrite", true);
        startRecorder.addParam("Filename", fileName);
        return startRecorder;
    }

    /**
     * dmxId is one-based and sent minus 1; direction is passed through as a raw int and Eeprom is
     * fixed to true.
     */
    public static JsonRPCCall enableDMX(int dmxId, int direction,
                                        boolean enabled, boolean inputsource) {
        JsonRPCCall command = new JsonRPCCall(27, "enableDMX");
        command.addParam("DMXPort", dmxId - 1);
        command.addParam("DMXDirection", direction);
        command.addParam("Enabled", enabled);
        command.addParam("Eeprom", true);
        command.addParam("InputSource", inputsource);

        return command;
    }

    static JsonRPCCall getDmxSettings(int dmxNr) {
        JsonRPCCall ledTypes = new JsonRPCCall(28, "getDMXSettings");
        ledTypes.addParam("DMXPort", dmxNr - 1);
        return ledTypes;

    }

    /**
     * Universe is sent unchanged while only the DMX port number is shifted to zero-based.
     */
    static JsonRPCCall setDmxUniverse(int dmxId, int universe) {
        JsonRPCCall call = new JsonRPCCall(29, "setDMXUniverse");
        call.addParam("DMXPort", dmxId - 1);
        call.addParam("Universe", universe);
        return call;
    }

    static JsonRPCCall setDMXDimming(int dmxId, boolean enabled) {
        JsonRPCCall call = new JsonRPCCall(46, "setDMXDimming");
        call.addParam("DMXPort", dmxId - 1);
        call.addParam("Dimming", enabled);
        return call;

    }

    /**
     * The float value is sent as given together with Eeprom true, with no range check on this
     * side.
     */
    static JsonRPCCall setDimmingValue(float value) {
        JsonRPCCall call = new JsonRPCCall(54, "setGlobalDimming");
        call.addParam("Value", value);
        call.addParam("Eeprom", true);
        return call;
    }

    static JsonRPCCall getName() {
        return new JsonRPCCall(48, "getName");
    }

    static JsonRPCCall setName(String name) {
        JsonRPCCall call = new JsonRPCCall(47, "setName");
        call.addParam("Name", name);
        return call;
    }

    static JsonRPCCall getEnableTest() {
        return new JsonRPCCall(50, "getTestEnabled");
    }

    static JsonRPCCall setEnableTest(Boolean enabled) {
        // Id 49 with method enableTest sets the flag; the matching getter uses id 50 and
        // getTestEnabled.
        JsonRPCCall call = new JsonRPCCall(49, "enableTest");
        call.addParam("Enabled", enabled);
        return call;
    }

    public static JsonRPCCall setAnaSettings(int status, int universe, int offset) {
        // The three ints are passed through unchanged; their allowed values are not checked here.
        JsonRPCCall call = new JsonRPCCall(35, "analogSettings");
        call.addParam("Status", status);
        call.addParam("Universe", universe);
        call.addParam("Offset", offset);
        return call;
    }

    static JsonRPCCall getAnaSettings() {
        return new JsonRPCCall(36, "getAnalogSettings");
    }

    public static JsonRPCCall setAnaPortSettings(int port, int type) {
        JsonRPCCall call = new JsonRPCCall(37, "analogPortSettings");
        call.addParam("Port", port);
        call.addParam("Type", type);
        return call;
    }

    static JsonRPCCall getAnaPortSettings() {
        return new JsonRPCCall(38, "getAnalogPortSettings");
    }


    static JsonRPCCall getDigPortSettings() {
        return new JsonRPCCall(40, "getDigitalPortSettings");
    }

    public static JsonRPCCall setDigPortSettings(int status) {
        JsonRPCCall call = new JsonRPCCall(39, "digitalPortSettings");
        call.addParam("Status", status);
        return call;

    }

    static JsonRPCCall getTriggers() {
        return new JsonRPCCall(30, "getTriggers");
    }

    static JsonRPCCall registerTrigger(String command, String executor,
                                       int channel) {
        JsonRPCCall call = new JsonRPCCall(32, "registerTrigger");
        call.addParam("Command", command);
        call.addParam("Executor", executor);
        call.addParam("Channel", channel);
        return call;
    }

    static JsonRPCCall removeTrigger(String command, String executor,
                                     int channel) {

        JsonRPCCall call = new JsonRPCCall(33, "removeTrigger");
        call.addParam("Command", command);
        call.addParam("Executor", executor);
        call.addParam("Channel", channel);

        return call;
    }

    static JsonRPCCall getCommands() {
        return new JsonRPCCall(31, "getExecutorCommands");
    }

    static JsonRPCCall getUpdateFlag() {
        return new JsonRPCCall(42, "getUpdateSuccesFlag");
    }

    public static JsonRPCCall getParameterList(String category, Boolean onlyTriggers, User user) {
        // The id depends on onlyTriggers, 78 when true and 71 otherwise, while the method name
        // stays the same, so replies to the two kinds of request carry different ids. onlyTriggers
        // is a Boolean unboxed in this condition, so a null value throws NullPointerException.
        JsonRPCCall command = new JsonRPCCall(onlyTriggers ? 78 : 71, "getParameterList");
        // A null category leaves Category out instead of sending an empty value.
        if (category != null) {
            command.addParam("Category", category);
        }
        command.addParam("IncludeValues", true);
        command.addParam("OnlyTriggers", onlyTriggers);
        if (user != null) {
            // Code carries the user's password only when a user is given; getParameter,
            // factoryReset, setParameter and the tab and category calls follow the same rule.
            command.addParam("Code", user.password);
        }

        return command;
    }

    public static JsonRPCCall getParameter(ManimaParameter parameter, User user) {
        JsonRPCCall command = new JsonRPCCall(86, "getParameter");
        command.addParam("Name", parameter.Name);
        if (user != null) {
            command.addParam("Code", user.password);
        }
        return command;
    }

    public static JsonRPCCall factoryReset(User user) {
        JsonRPCCall command = new JsonRPCCall(57, "deviceFactoryReset");

        if (user != null) {
            command.addParam("Code", user.password);
        }
        return command;

    }

    public static JsonRPCCall setParameter(ManimaParameter parameter, User user) {
        JsonRPCCall command = new JsonRPCCall(73, "setParameter");
        command.addParam("Name", parameter.Name);
        // Sends the edited newValue, not the value last read from the device.
        command.addParam("Value", parameter.newValue.getValue());
        if (user != null) {
            command.addParam("Code", user.password);
        }
        return command;
    }


    public static JsonRPCCall getParameterCategories(String tab, User user) {
        JsonRPCCall command = new JsonRPCCall(72, "getCategoryList");
        command.addParam("Tab", tab);
        if (user != null) {
            command.addParam("Code", user.password);
        }
        return command;
    }

    public static JsonRPCCall getParameterTabs(User user) {
        JsonRPCCall command = new JsonRPCCall(87, "getTabList");
        if (user != null) {
            command.addParam("Code", user.password);
        }
        return command;
    }

    public static JsonRPCCall getTick() {
        JsonRPCCall command = new JsonRPCCall(88, "getTick");
        return command;
    }

    public static JsonRPCCall getExtensions() {
        JsonRPCCall command = new JsonRPCCall(74, "getExtensions");
        return command;
    }

    public static JsonRPCCall getExtensionTriggers(ManimaExtension extension) {
        JsonRPCCall command = new JsonRPCCall(77, "getExtensionTriggers");
        // The extension's MAC text is sent as six ints produced by convertMac.
        command.addParam("ExtensionMACAddress", convertMac(extension.MacAddress));
        return command;
    }

    public static JsonRPCCall registerExtensionTriggers(ManimaExtension extension, ExtensionTrigger trigger) {
        JsonRPCCall command = new JsonRPCCall(79, "registerExtensionTrigger");
        command.addParam("MACAddress", convertMac(extension.MacAddress));
        command.addParam("ParameterName", trigger.parameterName.get());
        command.addParam("Command", trigger.command.get());
        return command;
    }

    public static JsonRPCCall deregisterExtensionTriggers(ManimaExtension extension, ExtensionTrigger trigger) {
        JsonRPCCall command = new JsonRPCCall(80, "deRegisterExtensionTrigger");
        command.addParam("MACAddress", convertMac(extension.MacAddress));
        command.addParam("ParameterName", trigger.parameterName.get());
        command.addParam("Command", trigger.command.get());
        return command;
    }

    /**
     * Finds successive runs of two letters or digits and parses each as hex, skipping any
     * separators between them. For example "0A:1b:FF:00:3c:9D" gives [10, 27, 255, 0, 60, 157].
     * The string must hold at least six such runs; otherwise find fails and m.group() throws
     * IllegalStateException.
     */
    private static int[] convertMac(String macAddress) {
        int[] arr = new int[6];
        Pattern p = Pattern.compile("([0-9a-zA-Z]{2})");
        Matcher m = p.matcher(macAddress);
        for (int i = 0; i < 6; i++) {
            m.find();
            arr[i] = Integer.parseInt(m.group(), 16);
        }
        return arr;

    }

    public static JsonRPCCall deregisterExtension(ManimaExtension extension) {
        JsonRPCCall command = new JsonRPCCall(75, "deregisterExtension");
        command.addParam("MACAddress", convertMac(extension.MacAddress));
        return command;
    }

    public static JsonRPCCall registerExtension(ManimaExtension extension, ManimaExtension.ExtensionMode mode) {
        JsonRPCCall command = new JsonRPCCall(76, "registerExtension");

        command.addParam("MACAddress", convertMac(extension.MacAddress));
        // Mode is the enum text with its first letter upper-case and the rest lower-case, e.g. a
        // constant whose toString is ACTIVE is sent as Active.
        command.addParam("Mode", mode.toString().substring(0, 1).toUpperCase() + mode.toString().substring(1).toLowerCase());
        return command;
    }

    public static JsonRPCCall createJsonForMappingtable(
            ObservableList<Integer> mappingList, int port) {
        JsonRPCCall mapping = new JsonRPCCall(5, "setMappingPorts");
        Integer[] universes = new Integer[mappingList.size()];
        for (int x = 0; x < universes.length; x++) {
            // Universe numbers in the list are one-based and each is lowered by 1, e.g. [1, 2, 5]
            // is sent as [0, 1, 4]; a null element throws on unboxing. The port is not shifted.
            universes[x] = mappingList.get(x) - 1;
        }
        mapping.addParam("Port", port);
        mapping.addParam("Universes", universes);
        return mapping;
    }


    public static JsonRPCCall createJsonForNetworksettings(boolean dhcp,
                                                           InetAddress ip,
                                                           InetAddress gw,
                                                           InetAddress subnet, int[] mac, User user) {
        // ip must be non-null because getAddress is called on it directly, while subnet and gw are
        // optional and left out when null. The mac array is sent as given, without conversion.
        JsonRPCCall networksettings = new JsonRPCCall(2, "networkSettings");

        networksettings.addParam("DHCP", dhcp);
        networksettings.addParam("IPAddress", byteArrayToIntArray(ip.getAddress()));
        networksettings.addParam("MACAddress", mac);
        if (user != null) {
            networksettings.addParam("Code", user.password);
        }

        if (subnet != null) {
            networksettings.addParam("NetMask", byteArrayToIntArray(subnet.getAddress()));
        }
        if (gw != null) {
            networksettings.addParam("Gateway", byteArrayToIntArray(gw.getAddress()));
        }
        return networksettings;
    }

    public static int[] byteArrayToIntArray(byte[] bytearr) {
        int[] arr = new int[bytearr.length];
        for (int i = 0; i < bytearr.length; i++) {
            arr[i] = bytearr[i] & 0xff;
        }
        return arr;
    }

    public static JsonRPCCall createSegment(ManimaSegment segment) {
        JsonRPCCall call = new JsonRPCCall(63, "createSegment");
        // Every field declared on ManimaSegment, including any static ones, becomes a param named
        // exactly after the field, so renaming a field changes the JSON key. Fields that cannot be
        // read throw IllegalAccessException and are skipped silently. The order of
        // getDeclaredFields is not fixed, so param order is not guaranteed.
        for (Field declaredField : ManimaSegment.class.getDeclaredFields()) {
            try {
                call.addParam(declaredField.getName(), declaredField.get(segment));
            } catch (IllegalAccessException e) {
                //can be ignored
            }
        }
        return call;
    }

    public static JsonRPCCall editSegment(ManimaSegment segment) {
        JsonRPCCall call = new JsonRPCCall(66, "editSegment");
        // Same field-by-field copy as createSegment; only the id 66 and method name differ.
        for (Field declaredField : ManimaSegment.class.getDeclaredFields()) {
            try {
                call.addParam(declaredField.getName(), declaredField.get(segment));
            } catch (IllegalAccessException e) {
                //can be ignored
            }
        }
        return call;
    }

    public static JsonRPCCall removeSegment(ManimaSegment segment) {
        JsonRPCCall call = new JsonRPCCall(64, "removeSegment");
        // Removal sends only SegmentId; no other segment field is read.
        call.addParam("SegmentId", segment.SegmentId);
        return call;
    }

    public static JsonRPCCall activateEffectOnSegment(ManimaSegment segment, SegmentEffect effect) {
        JsonRPCCall call = new JsonRPCCall(65, "activateEffectOnSegment");
        call.addParam("SegmentId", segment.SegmentId);
        // The effect is added as an object, so when serialized with getGson it goes through the
        // SegmentEffect serializer.
        call.addParam("Effect", effect);
        return call;
    }

    public static JsonRPCCall getUser(String password, int[] mac) {
        JsonRPCCall call = new JsonRPCCall(89, "getUser");
        // MACAddress is added only for a non-null mac, while Code is added in every case with the
        // given password.
        if (mac != null)
            call.addParam("MACAddress", mac);
        call.addParam("Code", password);
        return call;
    }

    /**
     * Collects name and value pairs into one Parameters list in fixed order: the category as
     * Category, then the source parameter as ParameterName, then each parameter's pending value
     * under its own name. For example, a category with no other inputs gives one entry.
     */
    public static JsonRPCCall callAction(String actionName, ManimaParameterCategory category, ManimaParameter sourceParameter, ArrayList<ManimaParameter> parameters, User user) {
        JsonRPCCall call = new JsonRPCCall(90,"callAction");
        call.addParam("Name",actionName);
        ArrayList<Object> params = new ArrayList<>();
        if (category!=null) {
            HashMap<String,Object> param = new HashMap<>();
            param.put("Value",category.Name);
            param.put("Name","Category");
            params.add(param);
        }
        if (sourceParameter!=null) {
            HashMap<String,Object> param = new HashMap<>();
            param.put("Value",sourceParameter.Name);
            param.put("Name","ParameterName");
            params.add(param);
        }
        if (parameters != null) {
            for (ManimaParameter parameter : parameters) {
                HashMap<String,Object> param = new HashMap<>();
                param.put("Value",parameter.newValue.getValue());
                param.put("Name",parameter.Name);
                params.add(param);
            }
        }
        // Parameters is left out entirely when no pair was collected, rather than sent as an empty
        // array.
        if (params.size()>0) {
            call.addParam("Parameters",params);
        }
        if (user!=null) {
            call.addParam("Code",user.password);
        }
        return call;
    }
}
