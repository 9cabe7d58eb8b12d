/*
 * Listener contract for tile mouse events: hover info text, the left-clicked Tile3D, or a
 * right-click MouseEvent.
 */
package org.fensanex.view.threedom;

import javafx.scene.input.MouseEvent;

public interface ITile3DListener {
    public void onMouseMovedOnTile(String info);

    public void onMouseClickedOnTile(Tile3D tile3d);

    public void onMouseRightClickedOnTile(MouseEvent event);
}
