/*
 * Builds input controls for the parameters of the solution chosen earlier in the wizard. Integer
 * and float parameters get filtered text fields, a boolean gets one checkbox, and a boolean array
 * gets one numbered checkbox per element. pageLoaded reads wizzard.solution, creates the controls,
 * and keeps Finish disabled until every text field is non-blank. finish parses each control back
 * into its parameter's newValue, using the control id "name/index" and the parameters map to find
 * the parameter. It then passes all parameters, the failure and solution ids and the user context
 * to manimaInterface.addFailureHandler.
 */
package com.mirivik.configurator.wizard.SetupFailureHandler;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;
import com.mirivik.configurator.manima.FailureHandler;
import com.mirivik.configurator.manima.LoopParameter;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaParameter;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SolutionParameterPage extends WizardPage {

    private VBox box;
    private final ManimaInterface manimaInterface;
    private final ManimaParameter parameter;
    private FailureHandler.Solution solution;

    /**
     * Keyed by parameter name. Two parameters with the same name would leave only the last one
     * here, so finish could not resolve the first one's controls.
     */
    private HashMap<String, LoopParameter> parameters = new HashMap<>();
    /**
     * Holds every created control, checkboxes included, in creation order; isAllFilled only
     * inspects the text fields.
     */
    private ArrayList<Node> inputFields = new ArrayList<>();
    /**
     * One layout group per parameter, shown by rebuildVbox under the heading.
     */
    private ArrayList<Node> nodes = new ArrayList<>();

    /**
     * A single listener instance shared by every text field, so each edit re-checks all inputs.
     */
    private ChangeListener<String> onInputChangeListener = (observableValue, s, t1) -> onInputChanged(observableValue, s, t1);

    private void onInputChanged(ObservableValue<? extends String> observableValue, String s, String t1) {
        getWizard().setFinishButtonDisabled(!isAllFilled(inputFields));
    }

    @Override
    protected void pageLoaded() {
        rebuildVbox();

        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(true);

        SetupFailureHandlerWizzard wizzard = ((SetupFailureHandlerWizzard)getWizard());
        solution = wizzard.solution;

        // Cleared on every load so that returning to this page, possibly with another solution,
        // does not keep old controls.
        nodes.clear();
        inputFields.clear();
        parameters.clear();

        // With no solution or no parameter list, no controls are built. isAllFilled then returns
        // true for the empty list, so Finish ends up enabled.
        if(solution!=null && solution.parameters!=null){
            // An empty parameter list triggers nextPage right away; the loop below then adds
            // nothing.
            if(solution.parameters.isEmpty()){
                nextPage();
            }
            solution.parameters.forEach((parameter)->{
                Node pane = createInputGroup(parameter);
                nodes.add(pane);
                parameters.put(parameter.name, parameter);
            });
        }

        rebuildVbox();
        // Needed after building: the setText calls in createInput fire the listener before the new
        // field has been added to inputFields, so only this call sees the full set.
        getWizard().setFinishButtonDisabled(!isAllFilled(inputFields));
    }

    @Override
    protected void exitPage() {

    }

    public SolutionParameterPage(ManimaInterface manimaInterface, ManimaParameter parameter) {
        super("Set action parameters");
        this.manimaInterface = manimaInterface;
        this.parameter = parameter;
    }

    void rebuildVbox() {
        if(box==null){
            box = new VBox(5);
        }
        box.getChildren().clear();
        // Page heading
        Label label = new Label("Set action parameters");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);

        if(nodes!=null)
            box.getChildren().addAll(nodes);

    }

    /**
     * A single control sits directly after the name label. Several controls each get a numbered
     * column; for example, a three-element boolean array yields columns labelled 1, 2 and 3.
     */
    Node createInputGroup(LoopParameter parameter){
        VBox vBox = new VBox(5);

        HBox hBox = new HBox(10);
        Label nameLabel = new Label(parameter.name);
        Tooltip tt = new Tooltip();
        tt.setText(parameter.description);
        nameLabel.setTooltip(tt);

        Label description = new Label(parameter.description);
        description.setStyle("-fx-font: 10 arial;");

        hBox.getChildren().addAll(nameLabel);

        ArrayList<Control> inputNodes = createInput(parameter);
        // Controls are registered here, not in createInput, so finish and isAllFilled see them
        // only after this line.
        inputFields.addAll(inputNodes);
        inputNodes.forEach((control -> {
            control.setTooltip(tt);
        }));


        // Zero controls, from an unknown type or an empty array, also take the else branch and add
        // nothing.
        if(inputNodes.size()==1){
            hBox.getChildren().addAll(inputNodes);
        }else{
            int i = 0;
            for(Control control : inputNodes){
                VBox vBox1 = new VBox();
                Label number = new Label(Integer.toString(i+1));
                number.setMinWidth(18);
                number.setAlignment(Pos.CENTER);
                vBox1.getChildren().addAll(number, control);
                hBox.getChildren().add(vBox1);
                i++;
            }

        }
        vBox.getChildren().addAll(hBox,description);

        return vBox;
    }

    /**
     * Chooses the control by the runtime type of currentValue and casts newValue to the same type.
     * The prefill prefers newValue and falls back to currentValue. An unrecognised type yields an
     * empty list.
     */
    ArrayList<Control> createInput(LoopParameter parameter){
        ArrayList<Control> array = new ArrayList<>();
        if(parameter.currentValue instanceof LoopParameter.IntegerParameterType){
            LoopParameter.IntegerParameterType currentValue = ((LoopParameter.IntegerParameterType) parameter.currentValue);
            LoopParameter.IntegerParameterType newValue = ((LoopParameter.IntegerParameterType) parameter.newValue);
            JFXTextField textField = new JFXTextField();
            Control node = textField;

            // Returning null from a TextFormatter filter vetoes the edit, so only text that
            // fitsInt accepts can ever appear in the field.
            UnaryOperator<TextFormatter.Change> filter = change -> {
                String text = change.getControlNewText();
                if (fitsInt(text)) {
                    return change;
                }
                return null;
            };

            TextFormatter<String> textFormatter = new TextFormatter<>(filter);
            textField.setTextFormatter(textFormatter);

            textField.textProperty().addListener(onInputChangeListener);

            textField.setOnKeyPressed(event -> {
                if(event.getCode().equals(KeyCode.ENTER)){
                    nextPage();
                }
            });
            if(newValue.getValue()!=null) {
                textField.setText(newValue.getValue().toString());
            }
            else if(currentValue.getValue()!=null){
                textField.setText(currentValue.getValue().toString());
            }
            // The empty index after "/" keeps the id format uniform with array elements; finish
            // cuts at the last "/", so "timeout/" resolves to "timeout".
            node.setId(parameter.name+"/");
            array.add(node);

        }
        else if(parameter.currentValue instanceof LoopParameter.FloatParameterType){
            LoopParameter.FloatParameterType currentValue = ((LoopParameter.FloatParameterType) parameter.currentValue);
            LoopParameter.FloatParameterType newValue = ((LoopParameter.FloatParameterType) parameter.newValue);
            JFXTextField textField = new JFXTextField();
            Control node = textField;

            UnaryOperator<TextFormatter.Change> filter = change -> {
                String text = change.getControlNewText();
                // Accepts digits with an optional dot and optional trailing digits, such as "12",
                // "12." or "12.5", and rejects "-1", ".5" and "1e3". Empty text is allowed so the
                // field can be cleared; isAllFilled then keeps Finish disabled.
                if (text.isEmpty() || text.matches("^[0-9]+[.]?[0-9]*$")) {
                    return change;
                }
                return null;
            };

            TextFormatter<String> textFormatter = new TextFormatter<>(filter);
            textField.setTextFormatter(textFormatter);

            textField.textProperty().addListener(onInputChangeListener);

            textField.setOnKeyPressed(event -> {
                if(event.getCode().equals(KeyCode.ENTER)){
                    nextPage();
                }
            });


            if(newValue.getValue()!=null) {
                textField.setText(newValue.getValue().toString());
            }
            else if(currentValue.getValue()!=null){
                textField.setText(currentValue.getValue().toString());
            }
            node.setId(parameter.name+"/");
            array.add(node);

        }
        else if(parameter.currentValue instanceof LoopParameter.BooleanParameterType){
            LoopParameter.BooleanParameterType currentValue = ((LoopParameter.BooleanParameterType) parameter.currentValue);
            LoopParameter.BooleanParameterType newValue = ((LoopParameter.BooleanParameterType) parameter.newValue);
            // Checkboxes get no change listener, because they never affect whether Finish is
            // enabled.
            JFXCheckBox checkBox = new JFXCheckBox();

            Control node = checkBox;

            if(newValue.getValue()!=null) {
                checkBox.setSelected(newValue.getValue());
            }
            else if(currentValue.getValue()!=null){
                checkBox.setSelected(currentValue.getValue());
            }
            node.setId(parameter.name+"/");
            array.add(node);

        }
        else if(parameter.currentValue instanceof LoopParameter.BooleanArrayParameterType){
            LoopParameter.BooleanArrayParameterType currentValue = ((LoopParameter.BooleanArrayParameterType) parameter.currentValue);
            LoopParameter.BooleanArrayParameterType newValue = ((LoopParameter.BooleanArrayParameterType) parameter.newValue);
            int i = 0;
            // Uses the newValue list when present, else the currentValue list. The running index
            // becomes the id suffix: "mask/0", "mask/1", and so on.
            for(Boolean selected : newValue.getValue()!=null?newValue.getValue():currentValue.getValue()){

                JFXCheckBox checkBox = new JFXCheckBox();
                Control node = checkBox;
                checkBox.setSelected(selected);
                node.setId(parameter.name+"/"+i);
                array.add(node);
                i++;
            }
        }
        return array;
    }


    @Override
    protected Parent getContent() {
        rebuildVbox();
        return box;
    }

    @Override
    protected void finish() {
        // If any text field is blank, nothing is stored and the wizard stays on this page.
        if(isAllFilled(inputFields)) {
            SetupFailureHandlerWizzard wizzard = ((SetupFailureHandlerWizzard) getWizard());

            // Input ids have the form "<parameter name>/<array index>"
            inputFields.forEach((node)->{
                // Recovers the parameter name by cutting at the last "/": "mask/2" gives "mask",
                // and "timeout/" gives "timeout".
                LoopParameter parameter = parameters.get(node.getId().substring(0, node.getId().lastIndexOf("/")));
                if(parameter.newValue instanceof LoopParameter.IntegerParameterType) {
                    ((LoopParameter.IntegerParameterType) parameter.newValue).setValue(Integer.parseInt(((JFXTextField) node).getText()));
                }else if(parameter.newValue instanceof LoopParameter.FloatParameterType) {
                    ((LoopParameter.FloatParameterType) parameter.newValue).setValue(Float.parseFloat(((JFXTextField) node).getText()));
                }else if(parameter.newValue instanceof LoopParameter.BooleanParameterType) {
                    ((LoopParameter.BooleanParameterType) parameter.newValue).setValue(((JFXCheckBox) node).isSelected());
                }else if(parameter.newValue instanceof LoopParameter.BooleanArrayParameterType) {

                    // The element index is the text after the last "/": "mask/2" gives 2.
                    int index = Integer.parseInt(node.getId().substring(node.getId().lastIndexOf("/")+1));
                    // newValue is seeded with currentValue's list before any single element is
                    // written, so elements not covered by checkboxes keep their current values.
                    if(parameter.newValue.getValue()==null) {
                        ((LoopParameter.BooleanArrayParameterType) parameter.newValue).setValue((ArrayList) parameter.currentValue.getValue());
                    }
                    ((LoopParameter.BooleanArrayParameterType) parameter.newValue).getValue().set(index, ((JFXCheckBox) node).isSelected());
                }
            });

            // Every parameter of the solution is sent, including those whose values were not
            // edited.
            Collection<LoopParameter> parameters = this.parameters.values();
            ArrayList<LoopParameter> loopParameters = new ArrayList<>(parameters);

            // The failure and solution ids come from the wizard fields set by the two earlier
            // pages' nextPage.
            wizzard.manimaInterface.addFailureHandler(wizzard.failure.id, wizzard.solution.id, wizzard.manimaParameter.userContext, loopParameters);

            super.finish();
        }
    }

    @Override
    protected void nextPage() {
        super.nextPage();
    }

    /**
     * Only JFXTextField inputs count, and text that is blank after trimming is unfilled. An empty
     * input list returns true.
     */
    private static boolean isAllFilled(final ArrayList<Node> inputs){
        for( Node node : inputs)
            if( node instanceof JFXTextField) {
                JFXTextField textField = (JFXTextField)node;
                if( textField.getText().trim().isEmpty())
                    return false;
            }
        return true;
    }


}
