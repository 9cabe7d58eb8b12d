/*
 * Shows a wizard page that lists every solution of the manima interface as a radio button in one
 * toggle group. The list is not filtered by the chosen failure. pageLoaded subscribes to the
 * solution list and builds the buttons, and exitPage unsubscribes. Selecting a toggle enables
 * Next, and nextPage stores the chosen solution on the SetupFailureHandlerWizzard for
 * SolutionParameterPage to read in its pageLoaded.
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

public class SelectSolutionPage extends WizardPage {

    private VBox box;
    private final ManimaInterface manimaInterface;
    private final ManimaParameter parameter;
    private final ObservableList<FailureHandler.Solution> solutions;

    private ArrayList<RadioButton> solutionRadioButtons = new ArrayList<>();
    private ToggleGroup options = new ToggleGroup();

    /**
     * Kept in a field so that exitPage removes exactly the instance that pageLoaded added.
     */
    private ListChangeListener<FailureHandler.Solution> solutionChangeListener = this::onChanged;

    /**
     * Each new button stores its Solution as user data, which nextPage reads back from the
     * selected toggle.
     */
    private void buildRadioButtons(){
        solutionRadioButtons.clear();
        solutions.forEach((solution)->{
            String text = solution.name;
            JFXRadioButton rbutton = new JFXRadioButton(text);
            rbutton.setToggleGroup(options);
            rbutton.setUserData(solution);
            solutionRadioButtons.add(rbutton);
        });
    }

    /**
     * Any change to the solution list rebuilds all buttons and the layout; the change contents are
     * not inspected.
     */
    private void onChanged(ListChangeListener.Change<? extends FailureHandler.Solution> change) {
        buildRadioButtons();
        rebuildVbox();
    }

    @Override
    protected void pageLoaded() {
        solutions.addListener(solutionChangeListener);

        buildRadioButtons();
        rebuildVbox();

        // Next and Finish start disabled on every load, until the selection listener in the
        // constructor runs.
        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(true);

    }

    @Override
    protected void exitPage() {
        solutions.removeListener(solutionChangeListener);
    }

    public SelectSolutionPage(final ManimaInterface manimaInterface, final ManimaParameter parameter) {
        super("Select action");
        this.manimaInterface = manimaInterface;
        this.parameter = parameter;
        this.solutions = manimaInterface.solutions;

        // Unlike the failure page, this listener only ever enables Next, so Finish stays disabled
        // here.
        options.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle toggle, Toggle t1) {
                getWizard().setNextButtonDisabled(false);
            }
        });
    }

    /**
     * Lazily creates the box, then clears and repopulates it: the heading first, then the buttons
     * or a placeholder.
     */
    void rebuildVbox() {
        if(box==null){
            box = new VBox(5);
        }
        box.getChildren().clear();
        // Page heading
        Label label = new Label("Select action");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);


        if(solutionRadioButtons==null || solutionRadioButtons.isEmpty()){
            box.getChildren().add(new Label("No solution found"));

        }else{
            for(RadioButton radioButton : solutionRadioButtons){
                box.getChildren().add(radioButton);
            }
        }
    }

    @Override
    protected Parent getContent() {
        // Rebuilding here keeps the shown content in step with solutionRadioButtons.
        rebuildVbox();
        return box;
    }

    @Override
    protected void finish() {
        if(options.getSelectedToggle()!=null) {
            SetupFailureHandlerWizzard wizzard = ((SetupFailureHandlerWizzard) getWizard());
        }
        super.finish();
    }

    @Override
    protected void nextPage() {
        if(options.getSelectedToggle()!=null) {
            SetupFailureHandlerWizzard wizzard = ((SetupFailureHandlerWizzard) getWizard());
            // The next page's pageLoaded reads this field to build its inputs. Without a selection
            // the field keeps its previous value.
            wizzard.solution = (FailureHandler.Solution) options.getSelectedToggle().getUserData();
        }
        super.nextPage();
    }

}
