/*
 * Wizard with one page where the user picks an extension from the interface's own extension list;
 * on finish it asks the interface to deregister the chosen extension, then closes.
 */
package com.mirivik.configurator.wizard.Extension;

import com.mirivik.configurator.manima.ManimaInterface;

import javafx.scene.layout.StackPane;

public class DeRegisterExtensionWizard extends ExtensionWizard {
    final ManimaInterface manimaInterface;

    public DeRegisterExtensionWizard(StackPane root, ManimaInterface manimaInterface) {
        super(root, "Disconnect Extension", new SelectExtensionPage(manimaInterface, manimaInterface.extensions));
        this.manimaInterface = manimaInterface;
        // Runs after the page has been attached to manimaInterface.extensions, and that page
        // rebuilds its buttons whenever this list changes.
        manimaInterface.getExtensions();
    }

    @Override
    public void finish() {
        manimaInterface.deregisterExtension(manimaExtension);

        super.finish();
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
