/*
 * Changes a segment's id through a single page, EditSegmentIDPage, which stores the entered value
 * in newId. finish then sends the old and new ids to the device interface and closes the wizard.
 */
package com.mirivik.configurator.wizard.Segment;

import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaSegment;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.StackPane;

public class EditSegmentIDWizzard
        extends SegmentWizard {
    /**
     * Written by EditSegmentIDPage.finish; it stays 0 if that page never stored a value.
     */
    int newId = 0;

    public EditSegmentIDWizzard(StackPane root, ManimaSegment segment,
            SimpleObjectProperty<ManimaInterface> manimaInterfaceObserver) {
        super(root, "Edit segment id", segment, manimaInterfaceObserver, 
        new EditSegmentIDPage(manimaInterfaceObserver,segment));

    }

    @Override
    public void finish() {
        // Apply changes to the segment
        this.manimaInterface.editSegmentId(this.segment.SegmentId,this.newId);

        this.close();
    }

}
