/*
 * Keeps a registry of devices keyed by MAC address and sends JSON-RPC calls to them over UDP port
 * 6512. Each outgoing call gets a wire id from 256 upward and is held in packetMap until answered,
 * dropped or out of retries. A sweep every 200 ms resends or discards expired packets. update()
 * matches each incoming datagram to its pending packet by id and hands the reply to the owning
 * interface's parse method. The inner discovery listener creates, updates and removes interfaces
 * as nodes appear, change address or disconnect.
 */
package com.mirivik.configurator.services;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirivik.configurator.connections.UDPConnectionService;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.JsonGenerator;
import com.mirivik.configurator.manima.JsonParser;
import com.mirivik.configurator.manima.JsonRPCCall;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.models.ManimaPacket;
import com.mirivik.configurator.provider.FXMLLoaderProvider;
import com.mirivik.configurator.services.discovery.DiscoveryNode;
import com.mirivik.configurator.services.discovery.ManimaDiscoveryListener;
import com.mirivik.configurator.services.discovery.ManimaDiscoveryService;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;

import utils.LogManager;

@Singleton
public class ManimaInterfaceService extends AbstractModule implements Observer {

    private HashMap<String, ManimaInterface> map = new HashMap<>();
    /**
     * Changes must go through this observable wrapper and not through map directly, or listeners
     * on manimaInterfaces are not notified.
     */
    public ObservableMap<String, ManimaInterface> manimaInterfaces = FXCollections.observableMap(map);

    @Inject
    private UDPConnectionService udpConnectionService;

    @Inject
    private ManimaDiscoveryService manimaDiscoveryService;


    /**
     * Sorted, so lastKey() is the highest id in use. The synchronized wrapper does not guard
     * iteration, so the sweep and the send methods lock packetMap explicitly.
     */
    final SortedMap<Integer, ManimaPacket> packetMap = Collections.synchronizedSortedMap(new TreeMap<>());
    ScheduledExecutorService executor;
    ScheduledFuture<?> scheduledTask;
    int packetCounter = 0;
    /**
     * Counts packets that expired while their interface was still considered reachable. It feeds
     * the log lines only.
     */
    int packetLoss = 0;

    @Inject
    public void initialize() {

        try {
            udpConnectionService.addObserver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        executor = Executors.newSingleThreadScheduledExecutor();
        scheduledTask = executor.scheduleAtFixedRate(task, 0, 200, TimeUnit.MILLISECONDS);
        startDiscoveringArtNodes();
    }

    public void startDiscoveringArtNodes() {
        Task<?> task = new Task<Void>() {
            @Override
            public Void call() {
                try {
                    // The task's thread only posts the discovery start to the JavaFX thread, so
                    // listener registration and the scanner start happen there.
                    Platform.runLater(() -> {
                        getNodes scanner = new getNodes();
                        scanner.startDiscovery();
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        new Thread(task).start();
    }

    /**
     * Returns null when ip is null. A MAC seen before keeps its existing interface object; if a
     * firmware update is running on it, the updater resumes, since the device has come back after
     * rebooting. The IP is refreshed in both cases.
     */
    public ManimaInterface addManimaInterface(InetAddress ip, String macAddr) {
        if (ip != null) {

            final ManimaInterface manima;
            if (manimaInterfaces.get(macAddr) == null) {
                manima = Main.getInjectorStatic().getInstance(ManimaInterface.class);
                manimaInterfaces.putIfAbsent(macAddr, manima);
            } else {
                manima = manimaInterfaces.get(macAddr);
                if (manima.getFwUpdateRunning()) {
                    manima.updater.continueAfterReboot();
                }
            }
            manima.setIp(ip);
            return manima;
        }
        return null;
    }

    /**
     * Callers must hold the packetMap lock so two sends cannot get the same id. For example, with
     * keys 256 and 257 pending, the next id is 258. Once the map drains, numbering restarts at
     * 256, and ids of 255 or less are ignored by update().
     */
    private int generateNextID() {
        int id;
        if (packetMap.isEmpty()) {
            id = 256;// 256 is the min ID
        } else {
            id = packetMap.lastKey() + 1;
        }
        return id;
    }

    /**
     * Order per packet: answered unicast packets are removed first. An expired broadcast, or an
     * expired packet whose interface is unreachable, is dropped without counting a loss. Any other
     * expired packet counts a loss and is resent while retries remain, otherwise removed. A
     * broadcast with answers is kept until its timeout so further replies still match it.
     */
    Runnable task = () -> {
        synchronized (packetMap) {
            for (Iterator<Integer> i = packetMap.keySet().iterator(); i.hasNext(); ) {
                Integer key = i.next();
                ManimaPacket manimaPacket = packetMap.get(key);

                if (manimaPacket.replyRecieved && manimaPacket.manimaInterface != null) {
                    // Removal goes through the iterator to avoid ConcurrentModificationException
                    // during the loop.
                    i.remove();
                    continue;
                }

                if (manimaPacket.expired()) {
                    if (manimaPacket.broadcast ||
                            (manimaPacket.manimaInterface != null &&
                                    !manimaPacket.manimaInterface.isReachable.get())
                    ) {
                        i.remove();
                        continue;
                    }
                    packetLoss++;
                    if (manimaPacket.canRetry()) {
                        manimaPacket.retry();
                        LogManager.log("resending packet:" + manimaPacket.message);
                        LogManager.log("packetlossCounter: " + packetLoss + "/" + packetCounter + "(packetloss/total packets)");
                        System.out.println("resending packet:" + manimaPacket.message);
                        System.out.println("packetlossCounter: " + packetLoss + "/" + packetCounter + "(packetloss/total packets)");
                        resendPacket(manimaPacket);
                    } else {
                        LogManager.log("packet expired:" + manimaPacket.message);
                        LogManager.log("packetlossCounter: " + packetLoss + "/" + packetCounter + "(packetloss/total packets)");
                        System.out.println("packet expired:" + manimaPacket.message);
                        System.out.println("packetlossCounter: " + packetLoss + "/" + packetCounter + "(packetloss/total packets)");
                        i.remove();
                    }
                }
            }
        }
    };

    /**
     * Sends on a new thread so the sweep, which holds the packetMap lock, does not wait on the
     * network.
     */
    private void resendPacket(ManimaPacket packet) {
        Thread t = new Thread(() -> udpConnectionService.unicastString(packet.message, packet.manimaInterface.getIp(), 6512));
        t.start();
    }

    /**
     * Returns quietly when the interface or its IP is null. The caller's id is kept as internalID
     * for parsing the reply, while the wire id is replaced. Unicast calls wait 2000 ms and allow 3
     * resends.
     */
    public void sendJSONRPCPacket(ManimaInterface manimaInterface, JsonRPCCall call) {
        final Gson gson = JsonGenerator.getGson();
        int originalId = call.getId();
        int id;
        if (manimaInterface == null || manimaInterface.getIp() == null) {
            System.out.println("could not send message (interface or interface ip null)");
            return;
        }
        synchronized (packetMap) {
            id = generateNextID();
            call.setId(id);
            final String string = gson.toJson(call);
            ManimaPacket packet = new ManimaPacket(originalId, id, string, 2000, 3, manimaInterface, false);
            if (packetMap.containsKey(id)) {
                throw new UnsupportedOperationException();
            } else {
                packetMap.putIfAbsent(id, packet);
            }
            // The packet is registered before sending, inside the lock, so a fast reply already
            // finds it in packetMap.
            udpConnectionService.unicastString(string, manimaInterface.getIp(), 6512);
        }
    }

    /**
     * A broadcast has no target interface, a 1000 ms window and no resends. It is registered
     * before the send thread starts, so replies can be matched.
     */
    public void sendBroadcast(JsonRPCCall call) {
        final Gson gson = JsonGenerator.getGson();
        synchronized (packetMap) {
            int originalId = call.getId();
            int id = generateNextID();
            call.setId(id);
            final String string = gson.toJson(call);
            ManimaPacket packet = new ManimaPacket(originalId, id, string, 1000, 0, null, true);
            if (packetMap.containsKey(id)) {
                throw new UnsupportedOperationException();
            } else {
                packetMap.putIfAbsent(id, packet);
            }
            Thread t = new Thread(() -> udpConnectionService.broadcastString(string, 6512));
            t.start();
        }
    }

    public ObservableMap<String, ManimaInterface> getList() {
        return manimaInterfaces;
    }

    /**
     * Does nothing for an unknown MAC, or while a firmware update runs, so the entry survives the
     * device's reboot and addManimaInterface can resume the update.
     */
    public void removeManimaInterface(String macAddr) {

        if (manimaInterfaces.get(macAddr) == null) return;
        if (!manimaInterfaces.get(macAddr).getFwUpdateRunning()) {

            manimaInterfaces.get(macAddr).stopErrorListening();
            manimaInterfaces.remove(macAddr);
        }

    }

    public ManimaInterface getManimaInterface(String mac) {
        return manimaInterfaces.getOrDefault(mac, null);
    }

    /**
     * ip must not be null. Returns the first interface whose IP equals it, or null if none does.
     */
    public ManimaInterface getManimaInterface(InetAddress ip) {
        if(manimaInterfaces.values().stream().anyMatch(manimaInterface -> ip.equals(manimaInterface.getIp()))){
            return manimaInterfaces.values().stream().filter(manimaInterface -> ip.equals(manimaInterface.getIp())).findFirst().get();
        }else return null;
    }

    @Override
    public void update(Observable o, Object arg) {

        final DatagramPacket receivedpacket = (DatagramPacket) arg;
        String msg = new String(receivedpacket.getData(), receivedpacket.getOffset(), receivedpacket.getLength());
        int id = JsonParser.json_getID(msg);
        // Ids of 255 or less are never assigned by generateNextID, so such replies are not this
        // service's.
        if (id <= 255) return;
        ManimaPacket packet = packetMap.get(id);
        if (packet == null) {
            System.out.println("Could not find the packet");
            return;
        }
        if (!packet.broadcast) {
            // Any reply proves the unicast target is reachable, which lets the sweep keep retrying
            // its later packets.
            packet.manimaInterface.isReachable.set(true);
        }
        packet.receivedReply(msg);
        if (manimaDiscoveryService != null) {
            manimaDiscoveryService.discoverNode(packet.internalID, receivedpacket, msg);
        }
        // Broadcast packets carry no interface, so their replies are routed by the sender address
        // of the datagram instead.
        if (packet.manimaInterface != null) {
            packet.manimaInterface.parse(packet.internalID, msg);
        } else {
            if (manimaInterfaces.values().stream().anyMatch(manimaInterface -> manimaInterface.getIp().equals(receivedpacket.getAddress()))) {
                int res = manimaInterfaces.values().stream().filter(manimaInterface -> manimaInterface.getIp().equals(receivedpacket.getAddress())).findFirst().get().parse(packet.internalID, msg);
                // A nonzero result from parse is only logged.
                if (res != 0) {
                    System.out.println("Resending message using ID "+id);
                }
            }
            else System.out.println("No such interface found: "+receivedpacket.getAddress());
        }
    }

    @Override
    protected void configure() {
        bind(FXMLLoader.class).toProvider(FXMLLoaderProvider.class);
        bind(ManimaInterfaceService.class);
    }

    class getNodes implements ManimaDiscoveryListener {

        /**
         * Queries only the settings the node's licence options enable. It then points every
         * extension, in any known interface, whose MacAddress equals this node's MAC at this
         * interface, writing it back at its own index.
         */
        private void refreshSettings(ManimaInterface manima) {
            manima.getNetworkSettings();
            if (manima.getSettings().getLicenceOptions().grouping) manima.getGroupId();
            if (manima.getSettings().getLicenceOptions().extensions) manima.getExtensions();
            if (manima.getSettings().getLicenceOptions().testmode) manima.getEnableTest();
            if (manima.getSettings().getLicenceOptions().ledtype) manima.getAllLedTypes();
            if (manima.getSettings().getLicenceOptions().failureHandler) {
                manima.getFailures();
                manima.getSolutions();
            }
            if (manima.getSettings().getLicenceOptions().parameterTabs) manima.getParameterTabs();
            if (manima.getSettings().getLicenceOptions().tick) manima.getTick();
            //connect all extensions
            manimaInterfaces.forEach((inetAddress, manimaInterface) -> {
                manimaInterface.extensions.forEach(manimaExtension -> {
                    if (manimaExtension.MacAddress.equals(manima.getSettings().macAddressObsProperty().get())) {
                        manimaExtension.manimaInterface = manima;
                        int index = manimaInterface.extensions.indexOf(manimaExtension);
                        manimaInterface.extensions.set(index, manimaExtension);
                    }
                });
            });
        }

        @Override
        public void discoveredNewNode(DiscoveryNode node) {
            ManimaInterface manima = addManimaInterface(node.getIp(), node.getMacAddress());
            manima.getSettings().setMacAddress(node.getMacAddress());
            manima.getSettings().setIsExtension(node.getIsExtension());
            manima.getSettings().setMinGuiVersionNB(node.getMinGuiVersion());
            manima.getSettings().setVersion(node.getHWString());
            manima.getSettings().setVersionNB(node.getSW());
            manima.getSettings().setSwVersion(node.getSWString());
            manima.getSettings().setLicenceOptions(node.getLicenceOptions());
            manima.getSettings().setName(node.getName());

            refreshSettings(manima);
        }

        @Override
        public void discoveredNodeDisconnected(DiscoveryNode node) {

            //disconnect all extensions from the node
            manimaInterfaces.forEach((inetAddress, manimaInterface) -> {
                manimaInterface.extensions.forEach(manimaExtension -> {
                    if (manimaExtension.MacAddress.equals(node.getMacAddress())) {
                        manimaExtension.manimaInterface = Main.getInjectorStatic().getInstance(ManimaInterface.class);
                        manimaExtension.manimaInterface.getSettings().setMacAddress(node.getMacAddress());
                        int index = manimaInterface.extensions.indexOf(manimaExtension);
                        manimaInterface.extensions.set(index, manimaExtension);
                    }
                });
            });
            removeManimaInterface(node.getMacAddress());
        }

        @Override
        public void discoveryCompleted(List<DiscoveryNode> nodes) {

            for (DiscoveryNode node : nodes) {
                ManimaInterface manima = manimaInterfaces.get(node.getMacAddress());
                if (manima != null && manima.getIp() != null && node.getIp() != null && !manima.getIp().equals(node.getIp())) {
                    manima.setIp(node.getIp());
                    manima.isReachable.set(false);
                    manima.parametertabs.clear();
                    refreshSettings(manima);
                }
            }
        }

        @Override
        public void discoveryFailed(Throwable t) {
        }

        public void startDiscovery() {
            // The scanner is started before this listener is added. Any failure is rethrown
            // unchecked.
            ManimaDiscoveryService scanner = com.mirivik.configurator.main.Main.getInjectorStatic().getInstance(ManimaDiscoveryService.class);
            try {
                scanner.start();
                scanner.addListener(this);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
