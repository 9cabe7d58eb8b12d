/*
 * Stand-in device (not part of the program): one MaNima interface. It keeps its state in memory,
 * starting from its data, answers requests on <its address>:6512 from that address, serves
 * POST /updatefw/ on <its address>:80, and with the guidebug option sends a debug line for each
 * request it handles to the requester's address on UDP 28001.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class Device {
    static final int DEBUG_PORT = 28001;

    private final JsonObject initialData;
    private final StandInDevice standIn;
    private JsonObject state;
    private InetAddress address;
    private DatagramSocket socket;
    private HttpServer httpServer;
    private long bootTime;
    private volatile long quietUntil = 0;

    Device(JsonObject data, StandInDevice standIn) throws IOException {
        this.initialData = data;
        this.standIn = standIn;
        reset();
        bind(InetAddress.getByName(data.get("Address").getAsString()));
    }

    /** The device's state; methods read and change it under the device's lock. */
    public JsonObject data() {
        return state;
    }

    /** Back to the data it started from (factory reset). */
    void reset() {
        state = initialData.deepCopy();
        bootTime = System.currentTimeMillis();
    }

    StandInDevice standIn() {
        return standIn;
    }

    public InetAddress getAddress() {
        return address;
    }

    long uptime() {
        return System.currentTimeMillis() - bootTime;
    }

    /** The device stops answering for the given time, then starts again as after a boot, raising its errors anew. */
    public synchronized void reboot(long millis) {
        quietUntil = System.currentTimeMillis() + millis;
        bootTime = quietUntil;
        state.remove("ErrorsGiven");
    }

    private void bind(InetAddress newAddress) throws IOException {
        DatagramSocket newSocket = new DatagramSocket(null);
        newSocket.setReuseAddress(true);
        newSocket.bind(new InetSocketAddress(newAddress, StandInDevice.PORT));
        HttpServer newServer = HttpServer.create(new InetSocketAddress(newAddress, 80), 0);
        newServer.createContext("/updatefw/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String answer;
            synchronized (this) {
                answer = UpdateMethods.upload(this, body);
            }
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        newServer.start();
        stop();
        address = newAddress;
        socket = newSocket;
        httpServer = newServer;
        Thread receiver = new Thread(() -> receive(newSocket, this::received), "stand-in " + newAddress.getHostAddress());
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Moves the device to another address of this machine; elsewhere it keeps its address. */
    void moveTo(InetAddress newAddress) throws IOException {
        if (newAddress.isLoopbackAddress() && !newAddress.equals(address)) {
            bind(newAddress);
        }
    }

    /** Hands every datagram the socket receives to the handler, until the socket is closed. */
    static void receive(DatagramSocket from, Consumer<DatagramPacket> handler) {
        while (!from.isClosed()) {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            try {
                from.receive(packet);
            } catch (IOException e) {
                continue;
            }
            handler.accept(packet);
        }
    }

    synchronized void received(DatagramPacket packet) {
        if (System.currentTimeMillis() < quietUntil || socket.isClosed()) {
            return;
        }
        lastRequester = packet.getAddress();
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
        JsonObject reply = handle(text);
        if (reply != null) {
            send(reply.toString(), packet.getAddress(), packet.getPort());
        }
        Runnable after = afterReply;
        afterReply = null;
        if (after != null) {
            after.run();
        }
    }

    private Runnable afterReply;

    /** Work that must wait until the reply has left, such as moving to another address. */
    void afterReply(Runnable work) {
        afterReply = work;
    }

    private JsonObject handle(String text) {
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(null, new RpcError(-32700, "Parse error", "Not a JSON object"));
        }
        JsonElement id = request.get("id");
        String methodName = request.has("method") ? request.get("method").getAsString() : "";
        JsonObject params = request.has("params") && request.get("params").isJsonObject() ? request.getAsJsonObject("params") : new JsonObject();
        Method method = StandInDevice.METHODS.get(methodName);
        if (method == null) {
            return error(id, new RpcError(-32601, "Method not found", "Method not found: " + methodName));
        }
        JsonElement result;
        try {
            result = method.call(this, params);
        } catch (RpcError e) {
            return error(id, e);
        } catch (RuntimeException e) {
            return error(id, RpcError.badParams(methodName + ": " + e));
        }
        if (result == null) {
            return null;
        }
        debug(methodName + " " + params);
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("result", result);
        reply.add("id", id);
        return reply;
    }

    private JsonObject error(JsonElement id, RpcError e) {
        JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        error.addProperty("data", e.data);
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("error", error);
        reply.add("id", id);
        return reply;
    }

    private InetAddress lastRequester;

    private void debug(String line) {
        if (lastRequester != null && licence("guidebug")) {
            send(state.get("HWString").getAsString() + " [" + uptime() + " ms] " + line + "\n", lastRequester, DEBUG_PORT);
        }
    }

    boolean licence(String option) {
        JsonElement value = state.getAsJsonObject("LicenceOptions").get(option);
        return value != null && value.getAsBoolean();
    }

    private void send(String text, InetAddress to, int port) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to, port));
        } catch (IOException e) {
            System.out.println("stand-in " + address.getHostAddress() + ": send failed: " + e.getMessage());
        }
    }

    public void stop() {
        if (socket != null) {
            socket.close();
        }
        if (httpServer != null) {
            httpServer.stop(0);
        }
    }
}
