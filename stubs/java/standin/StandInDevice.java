/*
 * Stand-in for the MaNima interfaces (LED/DMX hardware) that the configurator finds and configures.
 * Not part of the program: it plays the devices listed in a data file (default stubs/devices.json,
 * plus the per-screen data in stubs/data/*.json, keyed by each device's HWString), each on its own
 * loopback address, answering the JSON-RPC protocol on UDP 6512 from the state it keeps in memory.
 * Broadcasts arrive on one shared socket on the loopback broadcast address 127.255.255.255:6512
 * (or the address in the system property manima.broadcastAddress) and are handed to every device;
 * bound there, it gets no datagram meant for one address, e.g. one a device has moved away from.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInDevice {
    static final int PORT = 6512;
    static final Map<String, Method> METHODS = new HashMap<>();

    static {
        CoreMethods.register(METHODS);
        MappingMethods.register(METHODS);
        SegmentMethods.register(METHODS);
        InputMethods.register(METHODS);
        DmxMethods.register(METHODS);
        SceneMethods.register(METHODS);
        SettingsMethods.register(METHODS);
        UpdateMethods.register(METHODS);
        ExtensionMethods.register(METHODS);
        ParameterMethods.register(METHODS);
    }

    private final List<Device> devices = new ArrayList<>();
    private final DatagramSocket broadcastSocket;

    private StandInDevice(Path dataFile) throws IOException {
        for (JsonElement data : JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject().getAsJsonArray("devices")) {
            devices.add(new Device(merged(dataFile.getParent(), data.getAsJsonObject()), this));
        }
        broadcastSocket = new DatagramSocket(null);
        broadcastSocket.setReuseAddress(true);
        broadcastSocket.setBroadcast(true);
        broadcastSocket.bind(new InetSocketAddress(System.getProperty("manima.broadcastAddress", "127.255.255.255"), PORT));
        Thread receiver = new Thread(() -> Device.receive(broadcastSocket, packet -> devices.forEach(device -> device.received(packet))), "stand-in broadcasts");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** The device's data with the per-screen data of its HWString from the data folder beside the file. */
    private static JsonObject merged(Path folder, JsonObject data) throws IOException {
        Path dataFolder = folder.resolve("data");
        if (Files.isDirectory(dataFolder)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dataFolder, "*.json")) {
                for (Path file : files) {
                    JsonObject screen = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    JsonElement forDevice = screen.get(data.get("HWString").getAsString());
                    if (forDevice != null) {
                        forDevice.getAsJsonObject().entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
                    }
                }
            }
        }
        return data;
    }

    public static StandInDevice start(Path dataFile) throws IOException {
        return new StandInDevice(dataFile);
    }

    public List<Device> getDevices() {
        return devices;
    }

    public Device device(String hwString) {
        return devices.stream().filter(d -> d.data().get("HWString").getAsString().equals(hwString)).findFirst().orElseThrow();
    }

    public void stop() {
        broadcastSocket.close();
        devices.forEach(Device::stop);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInDevice standIn = start(Paths.get(args.length > 0 ? args[0] : "stubs/devices.json"));
        for (Device device : standIn.devices) {
            System.out.println("Stand-in " + device.data().get("HWString").getAsString() + " \"" + device.data().get("Name").getAsString()
                    + "\" on " + device.getAddress().getHostAddress() + ":" + PORT);
        }
        System.out.println("Press Ctrl+C to stop.");
        Thread.currentThread().join();
    }
}
