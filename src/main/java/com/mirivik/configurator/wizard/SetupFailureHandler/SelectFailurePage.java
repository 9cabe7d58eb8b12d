/*
 * Shows a wizard page that lists the failures whose category equals the parameter's failure
 * category, with one radio button per failure in a single toggle group. pageLoaded subscribes to
 * the filtered list and builds the buttons and layout, and exitPage unsubscribes. Next and Finish
 * start disabled and are enabled once a toggle is selected. nextPage stores the chosen failure on
 * the SetupFailureHandlerWizzard, and SolutionParameterPage later reads its id when the handler is
 * registered.
 */
package com.mirivik.configurator.wizard.SetupFailureHandler;

import com.jfoenix.controls.JFXRadioButton;
import com.mirivik.configurator.manima.FailureHandler;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaParameter;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class SelectFailurePage extends WizardPage {

    private VBox box;
    private final ManimaInterface manimaInterface;
    private final ManimaParameter parameter;
    /**
     * A filtered view of manimaInterface.failures, so additions to and removals from the source
     * list show up here and fire failureChangeListener.
     */
    private final ObservableList<FailureHandler.Failure> failures;

    private ArrayList<RadioButton> failureRadioButtons = new ArrayList<>();

    private ToggleGroup options = new ToggleGroup();

    /**
     * Kept in a field so that exitPage removes the same listener instance that pageLoaded added;
     * removeListener would not reliably match a fresh this::onChanged reference.
     */
    private ListChangeListener<FailureHandler.Failure> failureChangeListener = this::onChanged;

    /**
     * Replaces the button list with new buttons. Each button carries its Failure as user data,
     * which is how nextPage maps the selected toggle back to a failure.
     */
    private void buildRadioButtons(){
        failureRadioButtons.clear();
        failures.forEach((failure)->{
            String text = failure.name;
            JFXRadioButton rbutton = new JFXRadioButton(text);
            rbutton.setToggleGroup(options);
            rbutton.setUserData(failure);
            failureRadioButtons.add(rbutton);
        });
    }

    /**
     * The change details are ignored: any add, remove or replace rebuilds every button and the
     * whole layout.
     */
    private void onChanged(ListChangeListener.Change<? extends FailureHandler.Failure> change) {
        buildRadioButtons();
        rebuildVbox();
    }

    @Override
    protected void pageLoaded() {
        failures.addListener(failureChangeListener);

        buildRadioButtons();
        rebuildVbox();

        // Both buttons stay disabled on each load until the selection listener registered in the
        // constructor fires.
        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(true);
    }

    @Override
    protected void exitPage() {
        failures.removeListener(failureChangeListener);
    }

    public SelectFailurePage(final ManimaInterface manimaInterface, final ManimaParameter parameter) {
        super("Select trigger");
        this.manimaInterface = manimaInterface;
        this.parameter = parameter;
        failures = manimaInterface.failures.filtered((failure)->{
            return failure.category.equals(parameter.failureCategory);
        });
        // This fires on any selection change. It enables Next while the wizard still has a
        // following page and enables Finish on the last page.
        options.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle toggle, Toggle t1) {
                if(getWizard().hasNextPage())
                    getWizard().setNextButtonDisabled(false);
                else
                    getWizard().setFinishButtonDisabled(false);
            }
        });
    }

    /**
     * Creates the box on first use, then clears it and refills it, so repeated calls never
     * duplicate children.
     */
    void rebuildVbox() {
        if(box==null){
            box = new VBox(5);
        }
        box.getChildren().clear();
        // Page heading
        Label label = new Label("Select trigger");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);


        // An empty filtered list shows a placeholder label instead of buttons.
        if(failureRadioButtons==null || failureRadioButtons.isEmpty()){
            box.getChildren().add(new Label("No triggers found"));

        }else{
            failureRadioButtons.forEach((radioButton)->{
                box.getChildren().add(radioButton);
            });

        }
    }

    @Override
    protected Parent getContent() {
        // Rebuilt on every request so the returned box reflects the current buttons.
        rebuildVbox();
        return box;
    }

    @Override
    protected void finish() {
        if(options.getSelectedToggle()!=null){
            SetupFailureHandlerWizzard wizzard = ((SetupFailureHandlerWizzard)getWizard());
        }
        super.finish();
    }

    @Override
    protected void nextPage() {
        if(options.getSelectedToggle()!=null){
            SetupFailureHandlerWizzard wizzard = ((SetupFailureHandlerWizzard)getWizard());
            // If nothing is selected, wizzard.failure keeps its previous value, but the wizard
            // still advances.
            wizzard.failure= (FailureHandler.Failure) options.getSelectedToggle().getUserData();
        }
        super.nextPage();
    }

}
