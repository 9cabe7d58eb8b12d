/*
 * Finds nodes on the network by repeatedly broadcasting a discovery call and collecting the
 * replies that are passed to discoverNode, keeping the known nodes keyed by MAC address. Each
 * round of run clears the set of nodes that answered, broadcasts, waits for replies, then ages
 * every node that stayed silent, drops it after three missed rounds, and reports the current node
 * list to all listeners. discoverNode runs on its caller's thread while run runs on its own
 * thread, so the shared node collections are concurrent or synchronized. start must be called once
 * to begin the loop, and stop ends it.
 */
package com.mirivik.configurator.services.discovery;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirivik.configurator.manima.JsonGenerator;
import com.mirivik.configurator.manima.JsonParser;
import com.mirivik.configurator.services.ManimaInterfaceService;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * ManimaProtocol service for discovering new nodes
 * will fire event to listeners when new node is discovered.
 * <p>
 * Usage:
 * ManimaDiscoveryService service = new ManimaDiscoveryService();
 * service.addListener <- list of nodes is fired with event updates
 * <p>
 * service.start <- will Periodically check for new nodes.
 */
@Singleton
public class ManimaDiscoveryService implements Runnable
{
  public static final int  POLL_INTERVAL            = 2000;
  // Must be < POLL_INTERVAL
  public static final long DISCOVERY_REPLY_TIMEOUT  = 1000;
  public static final Logger logger = Logger.getLogger(ManimaDiscoveryService.class.getName());

  /**
   * Every node currently known, keyed by the MAC address decoded from its reply.
   */
  protected final ConcurrentHashMap<String,DiscoveryNode> discoveredNodes = new ConcurrentHashMap<>();
  /**
   * Nodes that replied during the current round; run uses it to tell answering nodes from silent
   * ones.
   */
  protected List<DiscoveryNode> lastDiscovered =  Collections.synchronizedList(new ArrayList<DiscoveryNode>());

  protected final List<ManimaDiscoveryListener> listeners;

  /**
   * Polled by the run loop; it is set true by the constructor and only cleared by stop.
   */
  protected       boolean isActive;
  protected       long    discoveryInterval;
  private         Thread  discoveryThread;

  @Inject
  private ManimaInterfaceService manimaInterfaceService;

  public ManimaDiscoveryService()
  {
    listeners = new ArrayList<>();
    isActive = true;
    setInterval(POLL_INTERVAL);
  }

  public void addListener(ManimaDiscoveryListener l)
  {
    synchronized(listeners)
    {
      listeners.add(l);
    }
  }

  /**
   * Only replies with id 255, the id that run broadcasts, and that are not JSON errors are
   * handled. A node that has already answered this round is skipped. An unknown MAC address is
   * stored and reported through discoveredNewNode. A known MAC address has its entry replaced by
   * the newly decoded node, without any listener call.
   */
  public void discoverNode(int id,DatagramPacket packet,String msg)
  {
    if(id == 255  && !JsonParser.json_isError(msg)) {
      synchronized(discoveredNodes)
      {
        // The node's IP address comes from the packet sender, not from the message body.
        InetAddress nodeIP = packet.getAddress();

        DiscoveryNode decoded = JsonParser.getDiscovery(msg);
        DiscoveryNode node = discoveredNodes.get(decoded.getMacAddress());

        if(!lastDiscovered.contains(node) )
        {
          if(node == null)
          {
            logger.info("discovered new node: "+nodeIP);
            node = JsonParser.getDiscovery(msg);
            node.setIp(nodeIP);
            discoveredNodes.put(node.getMacAddress(), node);
            // notify listeners that a new node was found
            synchronized(listeners)
            {
              for(ManimaDiscoveryListener l : this.listeners)
              {
                l.discoveredNewNode(node);
              }
            }
          }
          else
          {
            node = JsonParser.getDiscovery(msg);
            node.ip = nodeIP;
            discoveredNodes.replace(node.getMacAddress(), node);
          }
          // Marks the node as answering in this round, so run does not count it as missed.
          lastDiscovered.add(node);
        }
      }
    }
  }

  public void removeListener(ManimaDiscoveryListener l)
  {
    synchronized(listeners)
    {
      listeners.remove(l);
    }
  }

  /**
   * Discovery runnable thread.
   */
  @Override
  public void run()
  {
    try
    {
      while(isActive)
      {
        // Cleared before the broadcast so that only replies to this round's call count.
        lastDiscovered.clear();
        this.manimaInterfaceService.sendBroadcast(JsonGenerator.getCall(255));

        // Replies that arrive during this wait are recorded through discoverNode.
        Thread.sleep(DISCOVERY_REPLY_TIMEOUT);

        // the service may have been stopped while waiting for replies
        if(isActive) {
          synchronized (listeners) {
            for (DiscoveryNode node : discoveredNodes.values()) {
              if (!lastDiscovered.contains(node)) {
                // Worked example: three silent rounds in a row give counts 1, 2 and 3, and the
                // node is removed on the third. Any reply resets the count to 0.
                node.disconnectCounter++;
                if (node.disconnectCounter > 2) {
                  // Removing entries while iterating a ConcurrentHashMap's values is allowed,
                  // because its iterators are weakly consistent.
                  discoveredNodes.remove(node.getMacAddress());

                  logger.info("removed node: " + node.ip);
                  for (ManimaDiscoveryListener l : this.listeners) {
                    l.discoveredNodeDisconnected(node);
                  }
                }
              } else {
                node.disconnectCounter = 0;
              }
            }

            // Notify listeners that discovery is completed
            for (ManimaDiscoveryListener l : this.listeners) {
              // Each listener gets its own copy of the node list.
              l.discoveryCompleted(new ArrayList<DiscoveryNode>(discoveredNodes.values()));
            }
          }

          // Sleeps for the rest of the interval, so a round lasts about discoveryInterval. With
          // the default 2000 ms, it sleeps 1000 ms here.
          Thread.sleep((discoveryInterval - DISCOVERY_REPLY_TIMEOUT));
        }
      }
    }

    catch (InterruptedException e)
    {
      // An interrupt ends the loop, and with it the thread.
      logger.warning("node services.discovery interrupted");
    }
  }

  public void setInterval(int interval)
  {
    // The interval is clamped to at least the reply timeout. For example, setInterval(500) gives
    // 1000, so the second sleep in run is 0.
    this.discoveryInterval = Math.max(interval,DISCOVERY_REPLY_TIMEOUT);
  }

  public void start() throws DiscoveryExeption
  {
    // One thread per instance. Because discoveryThread is never reset, calling start again throws,
    // even after stop.
    if(this.discoveryThread == null)
    {
      this.discoveryThread = new Thread(this);
      this.discoveryThread.start();
    }
    else
    {
      throw new DiscoveryExeption("services.discovery already started.");
    }
  }

  public void stop()
  {
    // The thread is not interrupted, so the loop ends when it next checks isActive, after its
    // current sleep.
    this.isActive = false;
  }



}
