/*
 * Turns reply strings into values and model objects. Each static method parses the text it is
 * given and usually expects an outer object whose "result" member holds the payload. It then reads
 * one field, list or state out of that payload. The json_ methods read the outer object itself
 * (its id and error members) and return -1, true or null for text that does not parse. Most other
 * getters let parse, cast and missing-member exceptions pass to the caller. States are decoded
 * either by enum constant name or by ordinal position, and unknown values become null. The methods
 * share one Gson JsonParser instance and one lazily built Gson that carries the custom
 * deserializers.
 */
package com.mirivik.configurator.manima;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mirivik.configurator.services.discovery.DiscoveryNode;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Every function fetches a needed parameter from the json using JsonElement methods
 */
public class JsonParser {
    /**
     * Holds null until the first getGson call builds it. After that, the same instance serves
     * every method that maps payloads through the registered adapters.
     */
    static Gson gson;
    /**
     * One parser shared by all methods. Each call parses its own string from scratch, so nothing
     * from an earlier reply is kept.
     */
    static com.google.gson.JsonParser parser = new com.google.gson.JsonParser();

    /**
     * Registers a deserializer for each listed model type. Types not listed, such as
     * ManimaSegment, LicenceOptions, DiscoveryNode and the FailureHandler types, fall back to
     * Gson's reflective field mapping. The null check means the builder runs once and later calls
     * return the same instance.
     */
    public static Gson getGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Trigger.class, new TriggerSerializer());
            builder.registerTypeAdapter(SegmentEffect.class, new SegmentEffect.SegmentEffectJsonDeSerializer());
            builder.registerTypeAdapter(ManimaParameter.class, new ManimaParameter.ParameterJsonDeSerializer());
            builder.registerTypeAdapter(ManimaParameterCategory.class, new ManimaParameterCategory.ParameterCategoryJsonDeSerializer());
            builder.registerTypeAdapter(ManimaParameterTab.class, new ManimaParameterTab.ParameterCategoryJsonDeSerializer());
            builder.registerTypeAdapter(ManimaExtension.class, new ManimaExtension.ManimaExtensionJsonDeSerializer());
            builder.registerTypeAdapter(ExtensionTrigger.class,new ExtensionTrigger.ExtensionTriggerJsonDeSerializer());
            builder.registerTypeAdapter(LoopParameter.class, new LoopParameter.LoopParameterJsonDeSerializer());
            builder.registerTypeAdapter(ErrorType.class, new ErrorType.errorTypeJsonDeSerializer());
            builder.registerTypeAdapter(User.class, new User.UserJsonDeSerializer());
            builder.registerTypeAdapter(DialogButton.class, new DialogButton.DialogButtonJsonDeSerializer());
            gson = builder.create();
        }
        return gson;
    }

    /**
     * Answers only whether the text parses as some JSON value. It does not look for result or
     * error members, so a valid reply and an error reply both return true.
     */
    public static boolean isJson(String message) {
        try {
            parser.parse(message);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * MACAddress is an array of integers. Each integer becomes two uppercase hex digits, and the
     * pieces are joined with colons. For example, [0, 26, 255, 1, 2, 171] gives
     * "00:1A:FF:01:02:AB". If the member is absent, the empty string is returned, not null.
     */
    public static String getMacAddress(String json_string) {
        StringBuilder macString = new StringBuilder();
        var json = getResult(json_string);

        if (json.has("MACAddress")) {
            JsonArray macArray = json.get("MACAddress").getAsJsonArray();
            int i = 0;
            for(JsonElement jsonElement : macArray) {
                // The separator goes in front of every element except the first, so the string
                // never starts or ends with a colon.
                if (i > 0) {
                    macString.append(":");
                }
                macString.append(String.format("%02X", jsonElement.getAsInt()));
                i++;
            }
        }
        return macString.toString();
    }


    /**
     * Returns -1 for text that does not parse or whose top level is not an object. A parsed object
     * must carry a numeric "id" member, because it is read without a presence check.
     */
    public static int json_getID(String json_string)
    {
        JsonElement json;
        int id = -1;

        try {
            json = parser.parse(json_string);
        } catch (Exception e) {
            return -1;
        }

        if (!json.isJsonObject()) {
            return -1;
        }

        JsonObject object = json.getAsJsonObject();
        id = object.get("id").getAsInt();
        return id;
    }

    /**
     * Text that does not parse counts as an error, and a non-object top level counts as no error.
     * An object counts as an error whenever it has an "error" member at all, even one holding JSON
     * null, because Gson returns JsonNull there, not Java null.
     */
    public static boolean json_isError(String json_string)
    {
        JsonElement json;

        try {
            json = parser.parse(json_string);
        } catch (Exception e) {
            return true;
        }

        if (!json.isJsonObject()) {
            return false;
        }

        JsonObject object = json.getAsJsonObject();
        JsonElement error = object.get("error");
        if (error != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null only when the text does not parse or is not an object. Otherwise the reply must
     * hold an error object with a message member, so it suits replies that json_isError has
     * already flagged.
     */
    public static String json_getError(String json_string) {
        JsonElement json;

        try {
            json = parser.parse(json_string);
        } catch (Exception e) {
            return null;
        }

        if (!json.isJsonObject()) {
            return null;
        }

        JsonObject object = json.getAsJsonObject();
        JsonObject error = object.getAsJsonObject("error");
        JsonElement message = error.get("message");
        return message.getAsString();
    }

    /**
     * An object under data is returned as its JSON text, while a string or number is returned in
     * its plain string form. If there is no data member, the result is null. The error member
     * itself must be present.
     */
    public static String json_getErrorData(String json_string) {
        JsonElement json;

        try {
            json = parser.parse(json_string);
        } catch (Exception e) {
            return null;
        }

        if (!json.isJsonObject()) {
            return null;
        }

        JsonObject object = json.getAsJsonObject();
        JsonObject error = object.getAsJsonObject("error");
        JsonElement data = error.get("data");
        if (data != null) {
            if(data.isJsonObject()) {
                return data.getAsJsonObject().toString();
            }
            return data.getAsString();
        }
        return null;
    }

    /**
     * The numeric code is returned as decimal text, so a code of -32602 comes back as "-32602".
     * The error object and its code must be present.
     */
    public static String json_getErrorCode(String json_string) {
        JsonElement json;

        try {
            json = parser.parse(json_string);
        } catch (Exception e) {
            return null;
        }

        if (!json.isJsonObject()) {
            return null;
        }

        JsonObject object = json.getAsJsonObject();
        JsonObject error = object.getAsJsonObject("error");
        JsonElement data = error.get("code");
        return Integer.toString(data.getAsInt());
    }


    /**
     * Most getters rely on this step. The text must parse to an object, and its "result" member is
     * returned only when that member is itself an object. An array, string or number there gives
     * null. Getters that call get on the returned value therefore need both a present result and
     * an object result.
     */
    public static JsonObject getResult(String string) {
        JsonElement json = parser.parse(string);
        JsonObject jobject = json.getAsJsonObject();
        if (jobject.get("result").isJsonObject()) {
            return jobject.getAsJsonObject("result");
        } else
            return null;
    }

    /**
     * For replies whose result is a list. Gson's getAsJsonArray returns null when result is absent
     * and throws a cast exception when result is not an array.
     */
    public static JsonArray getResultArray(String string) {
        JsonElement json = parser.parse(string);
        JsonObject jobject = json.getAsJsonObject();
        return jobject.getAsJsonArray("result");
    }


    static boolean getDHCP(String string) {
        return getResult(string).get("DHCP").getAsBoolean();
    }

    /**
     * Starts from a default LicenceOptions. If Gson throws JsonSyntaxException while mapping the
     * result member, the caller receives that fresh default object. The mapping is reflective,
     * since no adapter is registered for this type.
     */
    public static LicenceOptions getLicenceOptions(String string) {
        JsonObject json = parser.parse(string).getAsJsonObject();
        Gson gson = getGson();
        LicenceOptions options = new LicenceOptions();
        try {
            options = gson.fromJson(json.get("result"), LicenceOptions.class);
        } catch (JsonSyntaxException ex) {
            System.out.println("error on licenceoptions!");
        }
        return options;
    }

    /**
     * Follows the same pattern as getLicenceOptions. The result member becomes a DiscoveryNode,
     * and the default instance is kept when a JsonSyntaxException occurs.
     */
    public static DiscoveryNode getDiscovery(String string) {
        JsonObject json = parser.parse(string).getAsJsonObject();
        Gson gson = getGson();
        DiscoveryNode discoveryNode = new DiscoveryNode();
        try {
            discoveryNode = gson.fromJson(json.get("result"), DiscoveryNode.class);
        } catch (JsonSyntaxException ex) {
            System.out.println("error on licenceoptions!");
        }
        return discoveryNode;
    }

    /**
     * Returns an untyped observable list of strings, one per result element, in order. A missing
     * result array leaves the list empty, never null.
     */
    public static ObservableList getRecordings(String string) {
        JsonObject json = parser.parse(string).getAsJsonObject();
        ObservableList list = FXCollections.observableArrayList();
        try {
            JsonArray result = json.getAsJsonArray("result");
            if (result != null) {
                for (var element : result) {
                    list.add(element.getAsString());
                }
            }
        } catch (JsonSyntaxException ex) {
            System.out.println("error on recordings!");
        }
        return list;
    }


    /**
     * IPAddress, Gateway and NetMask are each arrays of at least four numbers. Each number is
     * narrowed to a byte, so 192 is stored as -64. InetAddress reads the bytes as unsigned, so
     * [192, 168, 1, 10] comes back as 192.168.1.10.
     */
    static InetAddress getIPAddress(String string) {
        JsonArray ip = getResult(string).get("IPAddress").getAsJsonArray();
        try {
            return InetAddress.getByAddress(jsonArrayToByteArray(4,ip));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }

    }

    static InetAddress getGWAddress(String string) {
        JsonArray ip = getResult(string).get("Gateway").getAsJsonArray();
        try {
            return InetAddress.getByAddress(jsonArrayToByteArray(4,ip));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    static InetAddress getSubnetAddress(String string) {
        JsonArray ip = getResult(string).get("NetMask").getAsJsonArray();
        try {
            return InetAddress.getByAddress(jsonArrayToByteArray(4,ip));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies only the first length elements and ignores any extra ones. An array shorter than
     * length makes JsonArray.get throw IndexOutOfBoundsException.
     */
    private static byte[] jsonArrayToByteArray(int length, JsonArray array) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = array.get(i).getAsByte();
        }
        return bytes;
    }

/**
 * Copies the result array into a String array of the same size and order. Every element must be
 * readable as a string.
 */
static String[] getListOfTypes(String json){
    JsonElement jsonElem = parser.parse(json);
    JsonObject object = jsonElem.getAsJsonObject();
    JsonArray obj = object.getAsJsonArray("result");
    String[] strings = new String[obj.size()];

    for (int i = 0; i<obj.size();i++) {
        strings[i]= obj.get(i).getAsString();
    }
return strings;
}

    /**
     * Adds one to every universe number, so a mapping of [0, 3, 7] is returned as [1, 4, 8]. The
     * result object must contain a Universes array.
     */
    static ObservableList<Integer> getMapFromMapping(String json){
    ObservableList<Integer> ret = FXCollections.observableArrayList();
    JsonObject obj = getResult(json);
    JsonArray arr = obj.getAsJsonArray("Universes");
    for (int i=0; i<arr.size();i++){
        ret.add(arr.get(i).getAsInt()+1);
    }
        return ret;
    }

    static int getPortfromjson(String json){
    Gson gson = getGson();
    JsonObject obj = getResult(json);
    return  obj.get("Port").getAsInt();
    }

    static String getLedtype(String json){
    JsonObject obj = getResult(json);
        return  obj.get("LEDType").getAsString();
    }

    public static Integer getPlayerId(String json) {
        JsonObject obj = getResult(json);
        return obj.get("PlayerId").getAsInt();
    }

    /**
     * Status must equal a PlayerStatus constant name exactly, including case. Any other text makes
     * valueOf throw IllegalArgumentException, which is turned into null.
     */
    public static Player.PlayerStatus getPlayerStatus(String json) {
        JsonObject obj = getResult(json);
        String status = obj.get("Status").getAsString();
        try {
        return Player.PlayerStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            return null;
        }

    }

    /**
     * Counts the entries of statusArray. The index passed to getPlayerIdfromArray or
     * getPlayerStatusfromArray must be below this count, because JsonArray.get throws otherwise.
     */
    public static Integer getPlayerArrayLength(String json) {
        JsonObject obj = getResult(json);
        return obj.get("statusArray").getAsJsonArray().size();
    }

    /**
     * Reads PlayerId from the statusArray entry at index. That entry must be an object.
     */
    public static Integer getPlayerIdfromArray(String json, int index) {
        JsonObject obj = getResult(json);
        JsonArray arr = obj.getAsJsonArray("statusArray");
        obj=arr.get(index).getAsJsonObject();
        return obj.get("PlayerId").getAsInt();
    }

    /**
     * Applies the same exact name lookup as getPlayerStatus, but to the statusArray entry at
     * index, with unknown names mapped to null.
     */
    public static Player.PlayerStatus getPlayerStatusfromArray(String json, int index) {
        JsonObject obj = getResult(json);
        JsonArray arr = obj.getAsJsonArray("statusArray");
        obj=arr.get(index).getAsJsonObject();
        String status = obj.get("Status").getAsString();
        try {
            return Player.PlayerStatus.valueOf(status);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Looks up Status by name among the RECORDERStatus constants. Text that matches no constant
     * gives null instead of an exception.
     */
    public static Recorder.RECORDERStatus getRecorderStatus(String json) {
        JsonObject obj = getResult(json);
        String status = obj.get("Status").getAsString();
        try {
            return Recorder.RECORDERStatus.valueOf(status);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the fixed text "No errors" when Errorcode is absent, so the caller gets a string in
     * both cases.
     */
    public static String getRecorderError(String json) {
        JsonObject obj = getResult(json);
        if(obj.has("Errorcode"))
            return obj.get("Errorcode").getAsString();
        else
            return "No errors";
    }

    /**
     * A missing SlaveErrorList gives an empty list. Otherwise each entry is read as a string and
     * kept in order.
     */
    public static ArrayList<String> getSlaveRecorderErrors(String json) {
        JsonObject obj = getResult(json);
        ArrayList<String> result = new ArrayList<>();
        if (obj.has("SlaveErrorList")) {
            JsonArray array = obj.get("SlaveErrorList").getAsJsonArray();
            for (JsonElement errorString: array) {
                result.add(errorString.getAsString());
            }
        }
        return result;
    }

    /**
     * Maps each entry of the result array through the ErrorType adapter. When bootTime is given,
     * the entry's time is added to it as milliseconds. For example, boot at 10:00:00.000 plus a
     * time of 1500 gives a date of 10:00:01.500. Without bootTime, date is left as mapped. An
     * entry whose mapping throws JsonSyntaxException is skipped, and the loop continues with the
     * next one.
     */
    public static ArrayList<ErrorType> getErrors(String json, Date bootTime) {
        JsonArray arr = getResultArray(json);
        ArrayList<ErrorType> result = new ArrayList<>();
        for(JsonElement error : arr) {
            try {
                ErrorType errorType = getGson().fromJson(error, ErrorType.class);
                if (bootTime!=null) {
                    // A new Calendar for each entry makes every addition start again from
                    // bootTime, so offsets from earlier entries do not pile up.
                    var calendar = Calendar.getInstance();
                    calendar.setTime(bootTime);
                    calendar.add(Calendar.MILLISECOND, errorType.time);
                    errorType.date=calendar.getTime();
                }
                result.add(errorType);

            } catch (JsonSyntaxException ex) {
                System.out.println("error on parsing errortype!");
            }
        }
        return result;
    }

    /**
     * SyncStatus is an ordinal: 0 picks the first SYNCRECORDERStatus constant, 1 the second, and
     * so on. A negative or too large value raises ArrayIndexOutOfBoundsException, a subclass of
     * the caught exception, and gives null. Reordering the enum changes what every number means.
     */
    public static Recorder.SYNCRECORDERStatus getSyncRecorderStatus(String json) {
        JsonObject obj = getResult(json);
        int status = obj.get("SyncStatus").getAsInt();

            try {
                return Recorder.SYNCRECORDERStatus.values()[status];
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

    public static int getNbOfSlaves(String json) {
        JsonObject obj = getResult(json);
        return obj.get("SyncSlaves").getAsInt();
    }

    /**
     * Filename is optional, and only its absence produces null.
     */
    public static String getPlayerFilename(String json) {
        JsonObject obj = getResult(json);
        JsonElement fileName = obj.get("Filename");

        if (fileName!=null) {
            return fileName.getAsString();
        } else {
            return null;
        }
    }

    /**
     * Returns a boxed Integer so that a missing Repeats comes back as null, not 0, and callers can
     * tell "not reported" from zero repeats.
     */
    public static Integer getPlayerRepeats(String json) {
        JsonObject obj = getResult(json);
        JsonElement repeats = obj.get("Repeats");

        if (repeats != null) {
            return repeats.getAsInt();
        } else {
            return null;
        }
    }

    /**
     * AutoLoopStatus is optional. It is returned as text when present and as null when absent.
     */
    public static String getPlayerAutoloopStatus(String json) {
        JsonObject obj = getResult(json);
        JsonElement autoloopStatus = obj.get("AutoLoopStatus");

        if (autoloopStatus!=null) {
            return autoloopStatus.getAsString();
        } else {
            return null;
        }
    }

    /**
     * Returns a boxed Boolean so that a missing StartAtBoot is null, not false.
     */
    public static Boolean getPlayerStartAtBoot(String json) {
        JsonObject obj = getResult(json);
        JsonElement startAtBoot = obj.get("StartAtBoot");

        if (startAtBoot != null) {
            return startAtBoot.getAsBoolean();
        } else {
            return null;
        }
    }

    /**
     * SyncPlayback arrives as a number. Any value of 1 or more means true, and 0 or a negative
     * value means false, so 2 gives true. Absence gives null.
     */
    public static Boolean getPlayerSyncPlayback(String json) {
        JsonObject obj = getResult(json);
        JsonElement syncPlayback = obj.get("SyncPlayback");

        if (syncPlayback != null) {
            return syncPlayback.getAsInt() >= 1;
        } else {
            return null;
        }
    }

    /**
     * AutoLoop uses the same numeric flag rule as SyncPlayback, with null when the member is
     * absent.
     */
    public static Boolean getPlayerAutoloop(String json) {
        JsonObject obj = getResult(json);
        JsonElement autoloop = obj.get("AutoLoop");

        if (autoloop != null) {
            return autoloop.getAsInt() >= 1;
        } else {
            return null;
        }
    }

    public static Integer getDmxId(String json) {
        JsonObject obj = getResult(json);
        return obj.get("DMXPort").getAsInt();
    }

    /**
     * Mode text must equal a DmxMode constant name exactly. Unknown text gives null.
     */
    public static DmxPort.DmxMode getDmxMode(String json) {
        JsonObject obj = getResult(json);
        String status = obj.get("Mode").getAsString();

        try {
            return DmxPort.DmxMode.valueOf(status);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns UniToTx exactly as sent, without the one-step shift that getMapFromMapping applies
     * to universe numbers.
     */
    public static Integer getDmxUniverse(String json) {
        JsonObject obj = getResult(json);
        return obj.get("UniToTx").getAsInt();
    }

    public static boolean getDmxDimming(String json) {
        JsonObject obj = getResult(json);
        return obj.get("Dimming").getAsBoolean();
    }
    /**
     * Status is an ordinal into AnalogInputMode. A value outside the constants' range gives null,
     * as in getSyncRecorderStatus.
     */
    public static AnalogInput.AnalogInputMode getAnaStatus(String json) {
        JsonObject obj = getResult(json);
        int status = obj.get("Status").getAsInt();

        try {
            return AnalogInput.AnalogInputMode.values()[status];
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public static Integer getAnaUniverse(String json) {
        JsonObject obj = getResult(json);
        return obj.get("Universe").getAsInt();
    }

    public static Integer getOffset(String json) {
        JsonObject obj = getResult(json);
        return obj.get("Offset").getAsInt();
    }

    /**
     * Returns the size of the result array. Here result must be present and be an array.
     */
    public static Integer getArraySize(String jsonString) {
        JsonElement json = parser.parse(jsonString);
        JsonObject jobject = json.getAsJsonObject();
        JsonArray arr = jobject.getAsJsonArray("result");
        return arr.size();
    }

    /**
     * The result here is an array of ordinals, one per channel, and index selects the entry. For
     * example, result [2, 0] with index 0 gives the third AnalogChannelMode constant. An index
     * beyond the array throws, because that lookup runs before the try. Only an out-of-range
     * ordinal is turned into null.
     */
    public static AnalogChannel.AnalogChannelMode getAnaPortStatus(String jsonString, int index) {
        JsonElement json = parser.parse(jsonString);
        JsonObject jobject = json.getAsJsonObject();
        JsonArray arr = jobject.getAsJsonArray("result");
        int intMode = arr.get(index).getAsInt();

        try {
            return AnalogChannel.AnalogChannelMode.values()[intMode];
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Status is an ordinal into DigitalInputMode. Values out of range give null.
     */
    public static DigitalInput.DigitalInputMode getDigStatus(String json) {
        JsonObject obj = getResult(json);
        int status = obj.get("Status").getAsInt();

        try {
            return DigitalInput.DigitalInputMode.values()[status];
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public static boolean getUpdateFlag(String json) {
        JsonObject obj = getResult(json);
        return obj.get("Value").getAsBoolean();
    }

    public static int getGroupId(String json) {
        JsonObject obj = getResult(json);
        return obj.get("GroupId").getAsInt();
    }

    public static String getName(String json) {
        JsonObject obj = getResult(json);
        return obj.get("Name").getAsString();
    }

    public static Boolean getEnabled(String json) {
        JsonObject obj = getResult(json);
        return obj.get("Enabled").getAsBoolean();
    }

    /**
     * Maps the whole result member as a list through the registered Trigger adapter. A
     * JsonSyntaxException is printed and turned into null, which differs from the empty list
     * returned for an empty array.
     */
    public static ArrayList<Trigger> getTriggers(String json) {
        JsonElement obj = parser.parse(json);
        JsonObject jobject = obj.getAsJsonObject();
        JsonElement array = jobject.get("result");
        Type listType = new TypeToken<ArrayList<Trigger>>(){}.getType();
        try {
            return getGson().fromJson(array, listType);
        } catch (JsonSyntaxException e) {
            System.out.println("failed to parse triggers");
            System.out.println(e);
            return null;
        }
    }

    /**
     * Uses a plain Gson without the registered adapters, which is enough for a list of strings. A
     * JsonSyntaxException is printed and turned into null.
     */
    public static ArrayList<String> getCommands(String json) {
        JsonElement obj = parser.parse(json);
        JsonObject jobject = obj.getAsJsonObject();
        JsonElement array = jobject.get("result");
        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
        try {
            return new Gson().fromJson(array, listType);
        } catch (JsonSyntaxException e) {
            System.out.println("failed to parse commands");
            System.out.println(e);
            return null;
        }
    }

    /**
     * Joins the ColorOrder strings with hyphens, so ["G", "R", "B"] becomes "G-R-B" and an empty
     * array becomes "".
     */
    public static String getLedColorOrder(String jsonString) {
        ArrayList<String> stringArray = new ArrayList<>();
        JsonObject result = getResult(jsonString);
        JsonArray colorArray = result.get("ColorOrder").getAsJsonArray();
        colorArray.forEach(jsonElement -> {
            stringArray.add(jsonElement.getAsString());
        });
        return String.join("-", stringArray);
    }

    public static Float getDimming(String jsonString) {
        JsonObject obj = getResult(jsonString);
        return obj.get("DimmingValue").getAsFloat();
    }

    /**
     * Copies the result array into a list of strings, keeping order. A result that is absent or
     * not an array fails at forEach or in getResultArray.
     */
    public static ArrayList<String> ParseStringList(String jsonString) {
        ArrayList<String> list = new ArrayList<>();
        JsonArray result = getResultArray(jsonString);

        result.forEach(jsonElement -> {
            list.add(jsonElement.getAsString());
        });

        return list;
    }

    public static String getloopEffect(String jsonString) {
        JsonObject result = getResult(jsonString);
        return result.get("Effect").getAsString();
    }

    /**
     * Builds each LoopParameter by hand instead of through the LoopParameter adapter registered in
     * getGson. If Params is absent, the list stays empty.
     */
    public static ArrayList<LoopParameter> getLoopEffectParameters(String jsonString) {
        ArrayList<LoopParameter> list = new ArrayList<>();
        JsonObject result = getResult(jsonString);
        if (result.has("Params")) {
            JsonArray array = result.get("Params").getAsJsonArray();
            array.forEach(jsonElement -> {
                JsonObject object = jsonElement.getAsJsonObject();
                // Type must name a ParameterTypes constant exactly. Otherwise valueOf throws
                // IllegalArgumentException out of this method and no list is returned.
                LoopParameter.ParameterTypes type = LoopParameter.ParameterTypes.valueOf(object.get("Type").getAsString());
                Object currentValue = null;
                // Currently is read as an int, float or boolean depending on Type. Any other type,
                // or a missing Currently, leaves the value null.
                if (object.has("Currently")) {
                    switch (type) {
                        case INTEGER: currentValue = object.get("Currently").getAsInt(); break;
                        case FLOATING: currentValue = object.get("Currently").getAsFloat(); break;
                        case BOOLEAN: currentValue = object.get("Currently").getAsBoolean(); break;
                        default:  break;
                    }
                }
                String description = object.has("Description") ? object.get("Description").getAsString() : null;
                // ID defaults to 0 when absent, Description to null, and Name must be present.
                LoopParameter parameter = new LoopParameter(
                        object.has("ID") ? object.get("ID").getAsInt(): 0,
                        object.get("Name").getAsString(),
                        description,
                        type,
                        currentValue);

                list.add(parameter);
            });
        }

        return list;
    }

    /**
     * Returns true only when Status is exactly "Effect working" or "Effect applied". Any other
     * text, or a missing Status, gives false.
     */
    public static boolean getLoopEffectParametersValid(String jsonString) {
        JsonObject res = getResult(jsonString);
        if(!res.has("Status")) {
            return false;
        }
        String status = res.get("Status").getAsString();
        return status.equals("Effect working") || status.equals("Effect applied");
    }

    public static String getLoopEffectStatus(String jsonString) {
        JsonObject res = getResult(jsonString);
        return res.get("Status").getAsString();
    }

    /**
     * Returns the empty string, not null, when Errormsg is absent.
     */
    public static String getEffectErrorMessage(String jsonString) {
        JsonObject res = getResult(jsonString);
        if (res.has("Errormsg")) {
            return res.get("Errormsg").getAsString();
        }
        return "";
    }

    /**
     * ManimaSegment has no registered adapter, so the shared Gson maps each result element by its
     * field names, keeping array order.
     */
    public static ArrayList<ManimaSegment> getSegments(String jsonString) {
        Gson gson = getGson();
        ArrayList <ManimaSegment> list = new ArrayList<>();
        JsonArray result = getResultArray(jsonString);
        result.forEach(jsonElement -> {
            var segment = gson.fromJson(jsonElement,ManimaSegment.class) ;
            list.add(segment);
        });
        return list;
    }

    /**
     * Each result element goes through the registered SegmentEffect deserializer, and the list
     * keeps array order.
     */
    public static ArrayList<SegmentEffect> getSegmentEffects(String jsonString) {
        Gson gson = getGson();
        ArrayList <SegmentEffect> list = new ArrayList<>();
        JsonArray result = getResultArray(jsonString);
        result.forEach(jsonElement -> {
            var segmenteffect = gson.fromJson(jsonElement,SegmentEffect.class) ;
            list.add(segmenteffect);
        });
        return list;
    }

    /**
     * Maps the single result object to a ManimaSegment with the shared Gson. The object-only check
     * in getResult means an array result gives a null input here.
     */
    public static ManimaSegment getSegmentEffect(String jsonString) {
        Gson gson = getGson();
        JsonObject result = getResult(jsonString);
        return gson.fromJson(result, ManimaSegment.class);
    }

    public static Integer getSegmentId(String json) {
        JsonObject obj = getResult(json);
        return obj.get("SegmentId").getAsInt();
    }

    /**
     * Each element passes through ManimaParameter's registered deserializer, in array order.
     */
    public static ArrayList<ManimaParameter> getParameters(String jsonString) {
        Gson gson = getGson();
        ArrayList <ManimaParameter> list = new ArrayList<>();
        JsonArray result = getResultArray(jsonString);
        result.forEach(jsonElement -> {
            var parameter = gson.fromJson(jsonElement,ManimaParameter.class) ;
            list.add(parameter);
        });
        return list;
    }

    public static ManimaParameter getParameter(String jsonString) {
        Gson gson = getGson();
        JsonObject result = getResult(jsonString);
        return gson.fromJson(result,ManimaParameter.class);
    }

    /**
     * Each element passes through ManimaParameterCategory's registered deserializer, in array
     * order.
     */
    public static ArrayList<ManimaParameterCategory> getParameterCategories(String jsonString) {
        Gson gson = getGson();
        ArrayList <ManimaParameterCategory> list = new ArrayList<>();
        JsonArray result = getResultArray(jsonString);
        result.forEach(jsonElement -> {
            var parameter = gson.fromJson(jsonElement,ManimaParameterCategory.class) ;
            list.add(parameter);
        });
        return list;
    }

    /**
     * Each element passes through the deserializer registered for ManimaParameterTab, in array
     * order.
     */
    public static ArrayList<ManimaParameterTab> getParameterTabs(String jsonString) {
        Gson gson = getGson();
        ArrayList<ManimaParameterTab> list = new ArrayList<>();
        JsonArray result = getResultArray(jsonString);
        result.forEach(jsonElement -> {
            var parameter = gson.fromJson(jsonElement, ManimaParameterTab.class);
            list.add(parameter);
        });
        return list;
    }

    /**
     * Each element passes through ManimaExtension's registered deserializer, in array order.
     */
    public static ArrayList<ManimaExtension> getExtensions(String jsonString) {
        Gson gson = getGson();
        ArrayList<ManimaExtension> list = new ArrayList<>();
        JsonArray result = getResultArray(jsonString);
        result.forEach(jsonElement -> {
            var extension = gson.fromJson(jsonElement, ManimaExtension.class);
            list.add(extension);
        });
        return list;
    }

    /**
     * The extension triggers sit in a "triggers" array inside the result object. Each entry must
     * be an object and is mapped through the ExtensionTrigger adapter.
     */
    public static ArrayList<ExtensionTrigger> getExtensionTriggers(String jsonString) {
        ArrayList<ExtensionTrigger> list = new ArrayList<>();
        Gson gson = getGson();
        JsonObject result = getResult(jsonString);
        JsonArray array = result.get("triggers").getAsJsonArray();
        for(JsonElement jsonElement : array) {
            JsonObject obj = jsonElement.getAsJsonObject();
            var trigger =gson.fromJson(obj, ExtensionTrigger.class);
            list.add(trigger);
        }
        return list;
    }

    /**
     * FailureHandler.Failure has no registered adapter, so each element is mapped reflectively by
     * field names.
     */
    public static ArrayList<FailureHandler.Failure> getFailures(String jsonString) {
        Gson gson = getGson();
        ArrayList<FailureHandler.Failure> list = new ArrayList<>();
        JsonArray result = getResultArray(jsonString);
        result.forEach(jsonElement -> {
            var failure = gson.fromJson(jsonElement, FailureHandler.Failure.class);
            list.add(failure);
        });
        return list;
    }

    /**
     * FailureHandler.Solution is also mapped reflectively, one element at a time, keeping order.
     */
    public static ArrayList<FailureHandler.Solution> getSolutions(String jsonString) {
        Gson gson = getGson();
        ArrayList<FailureHandler.Solution> list = new ArrayList<>();
        JsonArray result = getResultArray(jsonString);
        result.forEach(jsonElement -> {
            var solution = gson.fromJson(jsonElement, FailureHandler.Solution.class);
            list.add(solution);
        });
        return list;
    }

    public static int getTick(String jsonString) {
        JsonObject result = getResult(jsonString);
        return result.get("tick").getAsInt();
    }

    /**
     * Returns null when the result is missing an object, and otherwise maps it through the
     * registered User deserializer.
     */
    public static User getUser(String jsonString) {
        JsonObject result = getResult(jsonString);

        if(result != null){
            return getGson().fromJson(result, User.class);
        }else{
            return null;
        }
    }

    /**
     * Returns true only when result is the exact string "Action called". Any other value, text
     * that does not parse, or a missing or non-string result lands in the catch and gives false.
     */
    public static boolean getActionParametersValid(String jsonString) {
        try {
            JsonElement json = parser.parse(jsonString);
            JsonObject jobject = json.getAsJsonObject();
            return jobject.get("result").getAsString().equals("Action called");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses the same text three times: once in each helper and once here for the title and
     * description. A missing Dialog, Title or Description leaves empty strings, and missing lists
     * come back empty from the helpers.
     */
    public static ManimaDialog getDialog(String jsonString) {
        ArrayList<ManimaParameter> parameters = getDialogParameters(jsonString);
        ArrayList<DialogButton> buttons = getDialogButtons(jsonString);

        JsonObject res = getResult(jsonString);
        String title = "";
        String description = "";
        if (res.has("Dialog")) {
            JsonObject dialog = res.getAsJsonObject("Dialog");
            if (dialog.has("Title")) {
                title = dialog.get("Title").getAsString();
            }
            if (dialog.has("Description")) {
                description = dialog.get("Description").getAsString();
            }
        }

        return new ManimaDialog(title, description, parameters, buttons);
    }

    /**
     * The assert is checked only when assertions are enabled. Either way, the result must be an
     * object for res.has to run.
     */
    public static ArrayList<ManimaParameter> getDialogParameters(String jsonString) {
        Gson gson = getGson();
        ArrayList<ManimaParameter> list = new ArrayList<>();
        ArrayList<DialogButton> buttons = new ArrayList<>();
        JsonObject res = getResult(jsonString);
        assert(res != null);

        if (res.has("Dialog")) {
            JsonObject dialog = res.getAsJsonObject("Dialog");
            if (dialog.has("Parameters")) {
                JsonArray parameters = dialog.getAsJsonArray("Parameters");
                // Each Parameters entry passes through ManimaParameter's registered deserializer,
                // in order.
                parameters.forEach(jsonElement -> {
                    var parameter = gson.fromJson(jsonElement, ManimaParameter.class);
                    list.add(parameter);
                });
            }
        }

        return list;
    }

    /**
     * Each Buttons entry goes through the DialogButton deserializer. A missing Dialog or Buttons
     * member gives an empty list.
     */
    public static ArrayList<DialogButton> getDialogButtons(String jsonString){
        ArrayList<DialogButton> result = new ArrayList<>();
        JsonObject res = getResult(jsonString);
        assert(res != null);

        if (res.has("Dialog")) {
            JsonObject dialog = res.getAsJsonObject("Dialog");
            if (dialog.has("Buttons")) {
                for (JsonElement button : dialog.getAsJsonArray("Buttons")) {
                    result.add(getGson().fromJson(button, DialogButton.class));
                }
            }
        }

        return result;
    }
}
