/*
 * Page that builds one input per loop-effect parameter of the player and submits the entered
 * values through the interface. Integers get a text field filtered through fitsInt, floats get a
 * decimal-filtered text field, and booleans get a checkbox. The parameter list is watched while
 * the page is shown, and each change rebuilds the name map, the input list and the layout. Next
 * stays disabled until every text field is non-blank. Pressing Next or Enter copies the inputs
 * into each parameter's newValue and calls setLoopEffect, and the page only advances when the
 * player's loopEffectsparametersReady property turns true. Error messages from the player appear
 * as an alert dialog.
 */
package com.mirivik.configurator.wizard.LoopEffect;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;
import com.mirivik.configurator.controllers.Maincontroller;
import com.mirivik.configurator.manima.LoopParameter;
import com.mirivik.configurator.manima.Player;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EffectParametersPage extends WizardPage {

    private VBox box;
    /**
     * Keyed by parameter name, which is also the id of that parameter's input control; two
     * parameters with the same name would leave only the last one in the map.
     */
    private HashMap<String, LoopParameter> parameters = new HashMap<String, LoopParameter>();
    /**
     * Holds only the controls, used for the fill check and for reading values; nodes holds the
     * full label-and-description groups that go into the layout.
     */
    private ArrayList<Node> inputFields = new ArrayList<Node>();
    private ArrayList<Node> nodes = new ArrayList<Node>();
    private ListChangeListener<LoopParameter> parameterListChangeListener = this::parametersChanged;
    /**
     * Listeners are kept as fields so that exitPage can remove the same instances that pageLoaded
     * added.
     */
    private ChangeListener<Boolean> onParametersReadyChangeListener = (observable, oldValue, newValue) -> this.onParametersReady(observable, oldValue, newValue);
    private ChangeListener<String> onErrorChangeListener = (observable, oldValue, newValue) -> this.onErrorChanged(observable, oldValue, newValue);
    private ChangeListener<String> onInputChangeListener = (observable, oldValue, newValue) -> this.onInputChanged(observable, oldValue, newValue);
    private Player player;

    private void onInputChanged(ObservableValue<? extends String> observableValue, String s, String s1) {
        getWizard().setNextButtonDisabled(!isAllFilled(inputFields));
    }

    private void onParametersReady(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // Calls the base nextPage directly, because this class's own nextPage only submits the
        // values and does not advance.
        if (newValue) super.nextPage();
    }

    private void onErrorChanged(ObservableValue<? extends String> observable, String oldvalue, String newValue) {
        // A null message, e.g. when the error is cleared, shows no dialog.
        if (newValue == null) return;
        String msg = newValue;
        setAlertDialog(Alert.AlertType.ERROR, msg);
    }

    @Override
    protected void pageLoaded() {
        LoopEffectWizard wizzard = (LoopEffectWizard) this.getWizard();
        wizzard.player.newLoopEffectsparametersList.addListener(parameterListChangeListener);
        wizzard.player.loopEffectsparametersReady.addListener(onParametersReadyChangeListener);
        wizzard.player.loopEffectErrorMsg.addListener(onErrorChangeListener);

        // Builds the inputs before the button check below, so values prefilled from newValue or
        // currentValue can make Next available at once.
        parametersChanged();
        rebuildVbox();

        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(true);
        // With no parameters the input list is empty, isAllFilled returns true, and Next is
        // enabled.
        if (isAllFilled(inputFields)) getWizard().setNextButtonDisabled(false);
    }

    @Override
    protected void exitPage() {
        LoopEffectWizard wizzard = (LoopEffectWizard) this.getWizard();
        if (wizzard != null) {
            wizzard.player.loopEffectsparametersReady.removeListener(onParametersReadyChangeListener);
            wizzard.player.loopEffectErrorMsg.removeListener(onErrorChangeListener);
        }
        player.newLoopEffectsparametersList.removeListener(parameterListChangeListener);
    }

    private void parametersChanged(ListChangeListener.Change<? extends LoopParameter> change) {
        parametersChanged();
    }

    private void parametersChanged() {
        // All three collections are cleared together so they stay in step; createInputGroup
        // appends to inputFields as a side effect.
        parameters.clear();
        nodes.clear();
        inputFields.clear();

        if (player.newLoopEffectsparametersList != null) {
            player.newLoopEffectsparametersList.forEach(loopParameter -> {
                Node input = createInputGroup(loopParameter);
                nodes.add(input);
                parameters.put(loopParameter.name, loopParameter);
            });
        }
        rebuildVbox();
    }

    public static void setAlertDialog(Alert.AlertType type, String message) {
        Maincontroller.setAlertDialog(type, message);
    }

    private static boolean isAllFilled(ArrayList<Node> controls) {
        for (Node node : controls) {
            if (node instanceof JFXTextField) {
                // Only text fields count and checkboxes always pass; text of only spaces counts as
                // empty after trim.
                if (((JFXTextField) node).getText().trim().isEmpty()) return false;
            }
        }
        return true;
    }

    public EffectParametersPage(final Player player) {
        super("Effect parameters");
        this.player = player;
    }

    void rebuildVbox() {
        if (box == null) box = new VBox(15);
        box.getChildren().clear();

        // Labels
        Label label = new Label("Enter effect parameters:");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);

        if (nodes != null) {
            box.getChildren().addAll(nodes);
        }
    }

    Node createInputGroup(LoopParameter parameter) {
        VBox vbox = new VBox(5);
        HBox hbox = new HBox(10);

        Label nameLabel = new Label(parameter.name);

        Tooltip tooltip = new Tooltip();
        tooltip.setText(parameter.description);

        Control input = createInput(parameter);
        // Registered here so that isAllFilled and nextPage see every control placed in the layout.
        inputFields.add(input);
        input.setTooltip(tooltip);
        nameLabel.setTooltip(tooltip);

        Label description = new Label(parameter.description);
        description.setStyle("-fx-font: 10 arial;");

        hbox.getChildren().addAll(nameLabel, input);
        vbox.getChildren().addAll(hbox, description);
        return vbox;
    }

    Control createInput(LoopParameter parameter) {
        Control node;
        // The type of currentValue picks the control, and newValue is cast to the same type, so
        // both must share it.
        if (parameter.currentValue instanceof LoopParameter.IntegerParameterType) {
            LoopParameter.IntegerParameterType currentValue = (LoopParameter.IntegerParameterType) parameter.currentValue;
            LoopParameter.IntegerParameterType newValue = (LoopParameter.IntegerParameterType) parameter.newValue;
            JFXTextField textField = new JFXTextField();
            node = textField;
            UnaryOperator<TextFormatter.Change> filter = change -> {
                String text = change.getControlNewText();
                if (fitsInt(text)) {
                    return change;
                }
                return null;
            };
            TextFormatter<String> textFormatter = new TextFormatter<>(filter);
            textField.setTextFormatter(textFormatter);
            // The listener is attached before the prefill below, so setting the text also
            // re-evaluates the Next button.
            textField.textProperty().addListener(onInputChangeListener);
            textField.setOnKeyPressed(event -> {if(event.getCode().equals(KeyCode.ENTER)) this.nextPage();});
            if (newValue.getValue() != null) textField.setText(newValue.getValue().toString());
            else if (currentValue.getValue() != null) textField.setText(currentValue.getValue().toString());
        } else if (parameter.currentValue instanceof LoopParameter.FloatParameterType) {
            LoopParameter.FloatParameterType currentValue = (LoopParameter.FloatParameterType) parameter.currentValue;
            LoopParameter.FloatParameterType newValue = (LoopParameter.FloatParameterType) parameter.newValue;
            JFXTextField textField = new JFXTextField();
            node = textField;
            UnaryOperator<TextFormatter.Change> filter = change -> {
                String text = change.getControlNewText();
                // Accepts empty text or digits with at most one dot: '3', '3.' and '3.25' pass,
                // while '.5' and '-1' are rejected because a digit must come first and no sign is
                // allowed.
                if (text.isEmpty() || text.matches("^[0-9]+[.]?[0-9]*$")) {
                    return change;
                }
                return null;
            };
            TextFormatter<String> textFormatter = new TextFormatter<>(filter);
            textField.setTextFormatter(textFormatter);
            textField.textProperty().addListener(onInputChangeListener);
            textField.setOnKeyPressed(event -> {if(event.getCode().equals(KeyCode.ENTER)) this.nextPage();});
            if (newValue.getValue() != null) textField.setText(newValue.getValue().toString());
            else if (currentValue.getValue() != null) textField.setText(currentValue.getValue().toString());
        } else if (parameter.currentValue instanceof LoopParameter.BooleanParameterType) {
            LoopParameter.BooleanParameterType currentValue = (LoopParameter.BooleanParameterType) parameter.currentValue;
            LoopParameter.BooleanParameterType newValue = (LoopParameter.BooleanParameterType) parameter.newValue;
            JFXCheckBox checkBox = new JFXCheckBox();
            node = checkBox;
            // With neither value set the checkbox stays unselected; it gets no text listener
            // because it never affects the fill check.
            if (newValue.getValue() != null) checkBox.setSelected(newValue.getValue());
            else if (currentValue.getValue() != null) checkBox.setSelected(currentValue.getValue());
        } else {
            return null;
        }
        // The id is the parameter name, which nextPage uses as the key to look the parameter up in
        // the map.
        node.setId(parameter.name);

        return node;
    }

    @Override
    protected Parent getContent() {
        rebuildVbox();
        return box;
    }

    @Override
    protected void nextPage() {
        // Does nothing while any text field is blank, and this also covers Enter pressed in an
        // empty field.
        if (isAllFilled(inputFields)) {
            LoopEffectWizard wizzard = (LoopEffectWizard) this.getWizard();
            inputFields.forEach(n -> {
                // Looked up by the control's id, which createInput set to the parameter name.
                LoopParameter p = parameters.get(n.getId());
                // The type of newValue decides how the control is read: ints and floats are parsed
                // from the text, and booleans come from the checkbox. For example, '3.' parses as
                // the float 3.0.
                if (p.newValue instanceof LoopParameter.IntegerParameterType) {
                    ((LoopParameter.IntegerParameterType) p.newValue).setValue(Integer.parseInt(((JFXTextField) n).getText()));
                } else if (p.newValue instanceof LoopParameter.FloatParameterType) {
                    ((LoopParameter.FloatParameterType) p.newValue).setValue(Float.parseFloat(((JFXTextField) n).getText()));
                } else if (p.newValue instanceof LoopParameter.BooleanParameterType) {
                    ((LoopParameter.BooleanParameterType) p.newValue).setValue(((JFXCheckBox) n).isSelected());
                }
            });
            // Values are taken from the name map, so their order follows the HashMap rather than
            // the player's list order.
            Collection<LoopParameter> values = parameters.values();
            ArrayList<LoopParameter> parameterArrayList = new ArrayList<LoopParameter>(values);
            // Only submits the values; advancing happens later in onParametersReady, once the
            // player reports the parameters ready.
            wizzard.manimaInterface.setLoopEffect(wizzard.player.id, wizzard.effect, parameterArrayList);
        }
    }
}
