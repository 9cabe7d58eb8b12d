/*
 * A receiver thread reads datagrams from the socket opened by initDebugServer and posts each
 * packet to the observers through Platform.runLater, so initDebugServer must run before
 * startReceiverThread.
 */
package com.mirivik.configurator.connections;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import javafx.application.Platform;

/**
 * Receives the debug text that devices send over UDP and hands each datagram to the observers on the FX thread.
 */
public class DebugServer extends java.util.Observable {
    private DatagramSocket socket;

    public DebugServer() {
    }

    public void initDebugServer(int port) throws SocketException {
        socket = new DatagramSocket(port);
    }

    public void startReceiverThread() {
        Thread receiver = new Thread(() -> {
            while (!socket.isClosed()) {
                // A fresh 64 KiB packet for each datagram, since the previous one may still be
                // read by observers on the FX thread.
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    // A failed receive is retried; once the socket is closed, the loop condition
                    // ends the thread.
                    continue;
                }
                Platform.runLater(() -> {
                    setChanged();
                    notifyObservers(packet);
                });
            }
        }, "Debug receiver");
        receiver.setDaemon(true);
        receiver.start();
    }
}
