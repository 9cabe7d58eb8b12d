/*
 * Stand-in for Scenic View's SVNode, which no registry serves; only
 * org.fensanex.view.threedom.IThreeDOM names it, and nothing uses that.
 */
package org.fxconnector.node;

public interface SVNode {
}
