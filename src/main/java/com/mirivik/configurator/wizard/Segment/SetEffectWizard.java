/*
 * Two-page wizard that lets the user pick a segment's default effect and then set its parameters.
 * On finish it asks the device interface to activate the segment with that effect, then closes.
 */
package com.mirivik.configurator.wizard.Segment;

import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaSegment;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.StackPane;

public class SetEffectWizard extends SegmentWizard {

    public SetEffectWizard(StackPane root, ManimaSegment segment, SimpleObjectProperty<ManimaInterface> manimaInterfaceObserver) {
        super(root, "Change effect", segment, manimaInterfaceObserver, new SelectDefaultEffectPage(manimaInterfaceObserver, segment), new SegmentEffectParametersPage(manimaInterfaceObserver, segment));
    }

    @Override
    public void finish() {
        System.out.println("Finished " + this.segment.toString());
        this.manimaInterface.activateSegmentEffect(this.segment, this.segment.DefaultEffect);
        close();
    }
}
