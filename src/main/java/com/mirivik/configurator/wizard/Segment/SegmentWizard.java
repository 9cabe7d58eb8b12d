/*
 * Base for segment wizards that keeps the segment being edited and the device interface current at
 * construction. It closes itself when the observed device changes. The device listener is removed
 * when the dialog closes, and subclasses supply finish.
 */
package com.mirivik.configurator.wizard.Segment;

import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaSegment;
import com.mirivik.configurator.wizard.Wizard;
import com.mirivik.configurator.wizard.WizardPage;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.StackPane;

public abstract class SegmentWizard extends Wizard {
    final ManimaInterface manimaInterface;
    String effect;
    ManimaSegment segment;
    private ChangeListener<ManimaInterface> onDeviceChangedListener = (observable, oldValue, newValue) -> onDeviceChange(observable, oldValue, newValue);

    public SegmentWizard(StackPane root, String title, ManimaSegment segment, SimpleObjectProperty<ManimaInterface> manimaObserver, WizardPage... nodes) {
        super(root, title, nodes);
        this.manimaInterface = manimaObserver.get();
        this.segment = segment;
        manimaObserver.addListener(onDeviceChangedListener);
        // Removing the listener on close stops a later device change from trying to close a wizard
        // that is already gone.
        setOnDialogClosed(event -> manimaObserver.removeListener(onDeviceChangedListener));
    }

    /**
     * Closes the wizard when the selected device changes.
     */
    private void onDeviceChange(ObservableValue<? extends ManimaInterface> observableValue, ManimaInterface s, ManimaInterface s1) {
        closeAllListeners();
        // Closing is deferred with runLater so that it happens on the FX thread after the property
        // change notification has finished.
        Platform.runLater(this::close);
    }

    @Override
    public abstract void finish();

    @Override
    public void cancel() {
        super.cancel();
        System.out.println("Cancelled");
        close();
    }


}
