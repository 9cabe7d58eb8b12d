/*
 * Runs a three-page wizard inside the given StackPane: pick a trigger, pick an action, then fill
 * in the action's parameters. The failure and solution fields are written by the first two pages'
 * nextPage and read by SolutionParameterPage, which also uses manimaInterface and manimaParameter
 * to register the handler. Both finish and cancel run the base behaviour first, then close the
 * wizard.
 */
package com.mirivik.configurator.wizard.SetupFailureHandler;

import com.mirivik.configurator.manima.FailureHandler;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaParameter;
import com.mirivik.configurator.wizard.Extension.ExtensionWizard;

import javafx.scene.layout.StackPane;

public class SetupFailureHandlerWizzard extends ExtensionWizard {

    final ManimaInterface manimaInterface;
    final ManimaParameter manimaParameter;
    /**
     * Stays null until SelectSolutionPage.nextPage runs with a toggle selected.
     */
    FailureHandler.Solution solution;
    FailureHandler.Failure failure;

    public SetupFailureHandlerWizzard(final StackPane root, final ManimaInterface manimaInterface, final ManimaParameter manimaParameter){
        super(root, "Setup action handler",
                new SelectFailurePage(manimaInterface,manimaParameter),
                new SelectSolutionPage(manimaInterface,manimaParameter),
                new SolutionParameterPage(manimaInterface,manimaParameter));

        this.manimaInterface = manimaInterface;
        this.manimaParameter = manimaParameter;
    }

    /**
     * close runs only after super.finish returns, so the base finish logic completes first.
     */
    @Override
    public void finish() {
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
