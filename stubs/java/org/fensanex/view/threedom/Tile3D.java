/*
 * Stand-in for Scenic View's Tile3D, which no registry serves; only
 * ITile3DListener names it, and nothing uses that.
 */
package org.fensanex.view.threedom;

public class Tile3D {
}
