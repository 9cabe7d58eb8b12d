/*
 * Owns one broadcast-enabled socket on a local port the system picks. A daemon thread started by
 * the constructor receives every datagram and notifies the observers on that same receiver thread.
 * unicastString and broadcastString both encode the text as UTF-8 and send it through the shared
 * socket.
 */
package com.mirivik.configurator.connections;

import com.google.inject.Singleton;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import utils.LogManager;

/**
 * The UDP socket the program talks to the devices with. Every datagram received is handed to the observers.
 * Broadcasts go to the address in the system property manima.broadcastAddress (default 255.255.255.255).
 */
@Singleton
public class UDPConnectionService extends java.util.Observable {
    private final DatagramSocket socket;
    private final InetAddress broadcastAddress;

    public UDPConnectionService() throws IOException {
        broadcastAddress = InetAddress.getByName(System.getProperty("manima.broadcastAddress", "255.255.255.255"));
        // No port is given, so the system binds a free local port, and replies to what is sent
        // from here arrive on it.
        socket = new DatagramSocket();
        socket.setBroadcast(true);
        Thread receiver = new Thread(this::receive, "UDP receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receive() {
        while (!socket.isClosed()) {
            // A new buffer each time, so a packet handed to observers is never overwritten by the
            // next receive.
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                LogManager.log("UDP receive failed: " + e.getMessage());
                continue;
            }
            try {
                setChanged();
                notifyObservers(packet);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void unicastString(String msg, InetAddress ip, int port) {
        send(msg, ip, port);
    }

    public void broadcastString(String msg, int port) {
        send(msg, broadcastAddress, port);
    }

    private void send(String msg, InetAddress ip, int port) {
        byte[] data = msg.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, ip, port));
        } catch (IOException e) {
            LogManager.log("UDP send to " + ip + " failed: " + e.getMessage());
        }
    }
}
