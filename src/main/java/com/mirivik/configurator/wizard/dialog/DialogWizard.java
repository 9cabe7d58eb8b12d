/*
 * Hosts a one-page wizard for the shared DialogState, keeping its heading and buttons in step with
 * the state through three listeners that close detaches before reporting the dialog closed.
 * Dynamic button clicks become previous or next steps on the state, or close the wizard when the
 * button has no action name.
 */
package com.mirivik.configurator.wizard.dialog;

import com.mirivik.configurator.manima.DialogButton;
import com.mirivik.configurator.manima.DialogState;
import com.mirivik.configurator.manima.ManimaDialog;
import com.mirivik.configurator.wizard.Wizard;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public class DialogWizard extends Wizard {

    final DialogState dialogState;


    /**
     * Kept in fields so close can remove the same listener instances it registered.
     */
    ChangeListener<Boolean> readyStateChangeListener = (observableValue, aBoolean, t1) -> onReadyStateChanged(observableValue, aBoolean, t1);
    ListChangeListener<DialogButton> buttonListChangeListener = this::onButtonsChanged;
    ChangeListener<ManimaDialog> dialogChangedListener = (observableValue, manimaDialog, t1) -> onDialogChanged(observableValue, manimaDialog, t1);


    public DialogWizard(StackPane root, DialogState dialogState) {
        super(root, "");
        this.dialogState = dialogState;
        pages.addAll(
                new DialogParametersPage()
        );

        // Each page gets this wizard before navTo(0); the page casts getWizard() to DialogWizard
        // and reads dialogState, which is why dialogState is assigned first.
        for (WizardPage page : pages) {
            page.setWizard(this);
        }

        navTo(0);

        dialogState.ready.addListener(readyStateChangeListener);
        dialogState.buttons.addListener(buttonListChangeListener);
        dialogState.dialog.addListener(dialogChangedListener);
        // The dialog must already be set here, since its title is read without a null check.
        content.setHeading(new Text(dialogState.dialog.get().title));
        this.setButtons(new ArrayList<>(dialogState.buttons.get()));
    }

    public void finish() {
        super.finish();
        close();
    }

    public void cancel() {
        super.cancel();
        close();
    }

    public void close() {
        dialogState.ready.removeListener(readyStateChangeListener);
        dialogState.buttons.removeListener(buttonListChangeListener);
        dialogState.dialog.removeListener(dialogChangedListener);
        dialogState.dialogClosed();
        super.close();
    }

    private void onDialogChanged(ObservableValue<? extends ManimaDialog> observableValue, ManimaDialog manimaDialog, ManimaDialog t1) {
        content.setHeading(new Text(t1.title));
    }

    private void onReadyStateChanged(ObservableValue<? extends Boolean> observableValue, Boolean aBoolean, Boolean t1) {
        // Only a change to true closes the wizard; turning false does nothing.
        if (t1) {
            close();
        }
    }

    private void onButtonsChanged(ListChangeListener.Change<? extends DialogButton> change) {
        this.setButtons(new ArrayList<>(change.getList()));
    }

    @Override
    protected void dynamicButtonClicked(DialogButton button) {
        super.dynamicButtonClicked(button);
        // A button without an action name acts as a plain close; otherwise its previous flag picks
        // the direction, and forward steps run nextPageAction before nextStep.
        if (button.actionName == null) {
            close();
            dialogState.dialogClosed();
        } else {
            if (button.previous) {
                dialogState.previousStep(button.actionName);
            } else {
                nextPageAction();
                dialogState.nextStep(button.actionName);
            }
        }

    }

}
