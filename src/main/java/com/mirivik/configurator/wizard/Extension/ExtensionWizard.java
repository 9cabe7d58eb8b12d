/*
 * Base for the extension wizards: it holds the extension chosen on SelectExtensionPage, which
 * writes it here on Next or Finish, for the subclass's finish to use.
 */
package com.mirivik.configurator.wizard.Extension;

import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.wizard.Wizard;
import com.mirivik.configurator.wizard.WizardPage;

import javafx.scene.layout.StackPane;

public abstract class ExtensionWizard extends Wizard {
    ManimaExtension manimaExtension;

    protected ExtensionWizard(StackPane root, String title, WizardPage... nodes) {
        super(root, title, nodes);
    }
}
