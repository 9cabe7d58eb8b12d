/*
 * Two-page wizard: the first page picks an extension from the given list and the second picks an
 * ExtensionMode. Each page stores its choice in this wizard's manimaExtension or mode field. On
 * finish the wizard runs the base finish, registers the extension with that mode, and closes.
 */
package com.mirivik.configurator.wizard.Extension;

import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.manima.ManimaInterface;

import javafx.collections.ObservableList;
import javafx.scene.layout.StackPane;

public class RegisterExtensionWizard extends ExtensionWizard {

    final ManimaInterface manimaInterface;
    ManimaExtension.ExtensionMode mode;

    public RegisterExtensionWizard(StackPane root, ManimaInterface manimaInterface, ObservableList<ManimaExtension> extensions) {
        super(root, "Register Extension", new SelectExtensionPage(manimaInterface, extensions), new SelectExtensionModePage());
        this.manimaInterface = manimaInterface;

    }

    @Override
    public void finish() {
        super.finish();
        // Both values are written by the pages, and a page leaves its field unset when none of its
        // toggles is selected.
        manimaInterface.registerExtension(manimaExtension, mode);
        System.out.println("Finished");
        close();
    }

    @Override
    public void cancel() {
        super.cancel();
        System.out.println("Cancelled");
        close();
    }
}
