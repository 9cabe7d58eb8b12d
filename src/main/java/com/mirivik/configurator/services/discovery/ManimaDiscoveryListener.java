/*
 * Callbacks for discovery events: a new node, a lost node, a finished round, and a failure.
 */
package com.mirivik.configurator.services.discovery;

import java.util.List;

public interface ManimaDiscoveryListener
{
  void discoveredNewNode(DiscoveryNode node);

  void discoveredNodeDisconnected(DiscoveryNode node);

  void discoveryCompleted(List<DiscoveryNode> nodes);

  void discoveryFailed(Throwable exception);
}
