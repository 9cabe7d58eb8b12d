package com.mirivik.configurator.wizard;

import javafx.scene.Parent;
import javafx.scene.layout.VBox;

/**
 * One page of a Wizard: its id is its title, its content comes from getContent().
 */
public abstract class WizardPage extends VBox {
    private Wizard wizard;

    protected WizardPage(String title) {
        setId(title);
        getChildren().add(getContent());
    }

    protected abstract Parent getContent();

    protected abstract void pageLoaded();

    protected abstract void exitPage();

    public void setWizard(Wizard wizard) {
        this.wizard = wizard;
    }

    protected Wizard getWizard() {
        return wizard;
    }

    protected void nextPage() {
        getWizard().nextPage();
    }

    void priorPage() {
        getWizard().priorPage();
    }

    protected void finish() {
        getWizard().finish();
    }

    protected void navTo(String id) {
        getWizard().navTo(id);
    }

    /** Whether the text of a number field being typed is empty, or digits that an int holds. */
    protected static boolean fitsInt(String text) {
        return text.matches("[0-9]{0,10}") && (text.isEmpty() || Long.parseLong(text) <= Integer.MAX_VALUE);
    }

    void manageButtons() {
        getWizard().setPreviousButtonDisabled(!getWizard().hasPriorPage());
        getWizard().setNextButtonDisabled(!getWizard().hasNextPage());
    }
}
