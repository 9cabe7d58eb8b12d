/*
 * Tracks one outstanding request: its serialized message, a deadline taken from System.nanoTime,
 * how many resends remain and whether an answer came. A sweeping service polls expired() and
 * canRetry(), calls retry() to move the deadline forward, and receivedReply() marks the packet
 * answered.
 */
package com.mirivik.configurator.models;

import com.mirivik.configurator.manima.ManimaInterface;

import utils.LogManager;

public class ManimaPacket {

    public final int internalID;
    final int packetID;
    public final String message;
    long timeoutTimeStamp;
    final int numberOfRetries;
    int retryCounter = 0;
    public boolean replyRecieved = false;
    public final ManimaInterface manimaInterface;
    public boolean broadcast;
    private final int timeout;

    public ManimaPacket(int internalID, int packetID, String message, int timeoutMills, int numberOfRetries, ManimaInterface manimaInterface, boolean broadcast) {
        this.internalID = internalID;
        this.packetID = packetID;
        this.message = message;
        // The deadline is now plus the timeout converted from milliseconds to nanoseconds; for
        // example, 2000 ms gives now + 2,000,000,000 ns.
        this.timeoutTimeStamp = System.nanoTime()+timeoutMills*1000*1000;
        this.numberOfRetries = numberOfRetries;
        this.manimaInterface = manimaInterface;
        this.timeout = timeoutMills;
        this.broadcast = broadcast;
    }

    public boolean expired() {
        return System.nanoTime() > timeoutTimeStamp;
    }

    public boolean canRetry() {
        // With numberOfRetries 3, this is true while retryCounter is 0, 1 or 2, so the packet can
        // be resent three times; with 0 it is never resent.
        return numberOfRetries > retryCounter;
    }

    public void retry() {
        retryCounter++;
        timeoutTimeStamp = System.nanoTime()+timeout*1000*1000;
    }

    /**
     * Only the first reply sets the flag. Later replies are logged only for unicast packets,
     * because a broadcast expects answers from several devices.
     */
    public void receivedReply(String reply) {
        if (!replyRecieved) {
            replyRecieved = true;
        } else {
            if (!broadcast) {
                LogManager.log("Received double reply from interface:"+manimaInterface.getIp()+" message:" + message +" reply:"+reply);
            }
        }

    }
}
