/*
 * Creates a new segment or edits an existing one through three pages: segment data, default effect
 * and effect parameters. All three pages share one ManimaSegment. On finish, the filled segment is
 * sent to the device interface as an edit or a create, and the wizard closes.
 */
package com.mirivik.configurator.wizard.Segment;

import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaSegment;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.StackPane;

public class CreateEditSegmentWizard
        extends SegmentWizard {
    /**
     * Set once in the constructor; it chooses between editSegment and createSegment in finish.
     */
    private final boolean editing; //This determine if a new segment is created or an existing one is edited

    public CreateEditSegmentWizard(StackPane root, 
    String title, ManimaSegment segment, SimpleObjectProperty<ManimaInterface> manimaInterfaceObserver, Boolean editing) {
        // Every page receives the same segment object, so values written on one page are visible
        // to later pages and to finish.
        super(root, title, segment, manimaInterfaceObserver, new SegmentDataPage(manimaInterfaceObserver,segment),
        new SelectDefaultEffectPage(manimaInterfaceObserver,segment),
        new SegmentEffectParametersPage(manimaInterfaceObserver,segment)
        );

        // A null Boolean passed as editing fails here with a NullPointerException when it is
        // unboxed.
        this.editing = editing;

    }

    @Override
    public void finish() {
        // Apply changes to the segment
        System.out.println("Finished " + this.segment.toString());
        // true sends the segment through editSegment; false sends it through createSegment.
        if(this.editing)
        {
            this.manimaInterface.editSegment(this.segment);
        }
        else
        {
            this.manimaInterface.createSegment(this.segment);
        }

        this.close();
    }
    
}
