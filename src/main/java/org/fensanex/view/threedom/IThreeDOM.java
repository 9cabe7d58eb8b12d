/*
 * Callback contract receiving a left-clicked tile's SVNode or a right-click MouseEvent.
 */
package org.fensanex.view.threedom;

import javafx.scene.input.MouseEvent;

import org.fxconnector.node.SVNode;

public interface IThreeDOM {
    public void clickOnTile(SVNode node);

    public void rightClickOnTile(MouseEvent event);
}
