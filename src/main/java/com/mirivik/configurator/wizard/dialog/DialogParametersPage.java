/*
 * Builds the parameter-entry page of the dialog wizard: for each parameter in the wizard's dialog
 * state it creates a labelled input whose kind follows the class of the parameter's current value.
 * parametersChanged rebuilds the lookup map and control lists, rebuildVbox lays them out under the
 * dialog description, and text-change listeners keep the Next button in step with isAllFilled. On
 * Next the entered values are copied into each parameter's newValue, and the parameters are handed
 * back through dialogState.addParameters. Listeners on the parameter list and on the dialog are
 * attached in pageLoaded and detached in exitPage.
 */
package com.mirivik.configurator.wizard.dialog;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.manima.ManimaDialog;
import com.mirivik.configurator.manima.ManimaParameter;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DialogParametersPage extends WizardPage {

    private VBox box;
    /**
     * Keyed by parameter Name; nextPage finds a control's parameter through the control's id,
     * which createInput sets to the same Name, so with duplicate names the later parameter
     * replaces the earlier and both controls write into it.
     */
    private HashMap<String, ManimaParameter> parameters = new HashMap<>();
    /**
     * Holds the bare controls, one per parameter, for validation and read-back, while nodes holds
     * the labelled groups that are actually laid out.
     */
    private ArrayList<Node> inputFields = new ArrayList<>();
    private ArrayList<Node> nodes = new ArrayList<>();
    /**
     * Kept in fields so exitPage can pass the same instances to removeListener; a new lambda there
     * would not match and the old one would stay attached.
     */
    private ChangeListener<String> onInputChangeListener = (observableValue, s, t1) -> onInputChanged(observableValue, s, t1);
    private ListChangeListener<ManimaParameter> onParameterChangeListener = this::parametersChanged;


    @Override
    protected void pageLoaded() {
        DialogWizard wizard = ((DialogWizard) getWizard());
        wizard.dialogState.dialogParameters.addListener(onParameterChangeListener);
        wizard.dialogState.dialog.addListener(dialogChangedListener);
        parametersChanged();
        rebuildVbox();
        // Both buttons start disabled and Next is re-enabled only when every text field passes
        // isAllFilled, so a page with only checkboxes or combo boxes opens with Next enabled while
        // Finish stays disabled.
        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(true);
        if (isAllFilled(inputFields)) {
            getWizard().setNextButtonDisabled(false);
        }
    }

    @Override
    protected void exitPage() {
        DialogWizard wizard = ((DialogWizard) getWizard());
        if (wizard != null) {
            wizard.dialogState.dialogParameters.removeListener(onParameterChangeListener);
            wizard.dialogState.dialog.removeListener(dialogChangedListener);
        }
    }

    /**
     * Fires on every text change of any integer, float or string field, so the Next button follows
     * the current contents.
     */
    private void onInputChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        getWizard().setNextButtonDisabled(!isAllFilled(inputFields));
    }

    ChangeListener<ManimaDialog> dialogChangedListener = (observableValue, manimaDialog, t1) -> onDialogChanged(observableValue, manimaDialog, t1);

    private void onDialogChanged(ObservableValue<? extends ManimaDialog> observableValue, ManimaDialog manimaDialog, ManimaDialog t1) {
        rebuildVbox();
    }

    private void parametersChanged(ListChangeListener.Change<? extends ManimaParameter> change) {
        parametersChanged();
    }

    private void parametersChanged() {
        // All three collections are cleared first because createInputGroup appends to inputFields;
        // stale controls would otherwise still be checked and read back in nextPage.
        parameters.clear();
        nodes.clear();
        inputFields.clear();


        DialogWizard wizard = ((DialogWizard) getWizard());

        if (wizard.dialogState.dialogParameters != null) {
            wizard.dialogState.dialogParameters.forEach((manimaParameter) -> {
                Node input = createInputGroup(manimaParameter);
                nodes.add(input);
                parameters.put(manimaParameter.Name, manimaParameter);

            });
        }

        rebuildVbox();
    }

    /**
     * Only JFXTextField entries are checked, so checkboxes, combo boxes and toggle boxes always
     * count as filled; e.g. text "  " trims to "" and matches, giving false.
     */
    private static boolean isAllFilled(ArrayList<Node> controls) {
        for (Node field : controls) {
            if (field instanceof JFXTextField) {
                {
                    // a lone minus sign only starts a number
                    if (((JFXTextField) field).getText().trim().matches("-?")) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public DialogParametersPage() {
        super("Effect parameters");
    }

    void rebuildVbox() {
        // Created once and reused, so getContent and later rebuilds from the listeners fill the
        // same container the wizard shows.
        if (box == null) {
            box = new VBox(15);
        }
        DialogWizard wizard = ((DialogWizard) getWizard());

        // Clearing first stops the same group nodes being added to the children list twice, which
        // JavaFX rejects.
        box.getChildren().clear();

        if (wizard != null) {
            ManimaDialog dialog = wizard.dialogState.dialog.get();
            if (dialog != null) {
                Label desc = new Label(dialog.description);
                desc.setStyle("-fx-font: 18 arial;");
                box.getChildren().add(desc);
            }
        }

        if (nodes != null) {
            box.getChildren().addAll(nodes);
        }

    }

    /**
     * The control is registered in inputFields here, so inputFields and nodes grow together with
     * one entry per parameter; the description appears both as the name's tooltip and as small
     * text under the row.
     */
    Node createInputGroup(ManimaParameter parameter) {
        VBox grp = new VBox(5);
        HBox inputBox = new HBox(10);

        Label lbl = new Label(parameter.Name);
        Tooltip t = new Tooltip();
        t.setText(parameter.Description);
        Node input = createInput(parameter);
        inputFields.add(input);
        lbl.setTooltip(t);

        Label desc = new Label(parameter.Description);
        desc.setStyle("-fx-font: 10 arial;");


        inputBox.getChildren().addAll(lbl, input);
        grp.getChildren().addAll(inputBox, desc);

        return grp;
    }

    Node createInput(ManimaParameter parameter) {
        Node input;

        // newValue is cast to the same class as the current Value, so both must hold the same
        // parameter type.
        if (parameter.Value.get() instanceof ManimaParameter.IntegerParameterType) {
            ManimaParameter.IntegerParameterType currentValue = (ManimaParameter.IntegerParameterType) parameter.Value.get();
            ManimaParameter.IntegerParameterType newValue = (ManimaParameter.IntegerParameterType) parameter.newValue;

            JFXTextField inputValues = new JFXTextField();
            input = inputValues;

            UnaryOperator<TextFormatter.Change> integerFilter = change -> {
                String newText = change.getControlNewText();

                // The leading minus is stripped before fitsInt sees the text, so "-42" is checked
                // as "42" and a minus is only accepted at the front.
                if (fitsInt(newText.replaceFirst("^-", ""))) {
                    return change;
                }
                return null;
            };

            TextFormatter<String> formatter = new TextFormatter<String>(integerFilter);
            inputValues.setTextFormatter(formatter);
            // The listener is attached before the stored value is set, so filling in that value
            // also updates the Next button.
            inputValues.textProperty().addListener(onInputChangeListener);

            inputValues.setOnKeyPressed(event -> {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    // Enter goes through nextPage, which writes nothing back unless every text
                    // field is filled.
                    nextPage();
                }
            });

            // A previously entered newValue takes priority over the current value, so returning to
            // the page shows the last entry.
            if (newValue.getValue() != null) {
                inputValues.setText(newValue.getValue().toString());
            } else if (currentValue.getValue() != null) {
                inputValues.setText(currentValue.getValue().toString());
            }

        }// Is Float
        else if (parameter.Value.get() instanceof ManimaParameter.FloatParameterType) {
            ManimaParameter.FloatParameterType currentValue = (ManimaParameter.FloatParameterType) parameter.Value.get();
            ManimaParameter.FloatParameterType newValue = (ManimaParameter.FloatParameterType) parameter.newValue;

            JFXTextField inputValues = new JFXTextField();
            input = inputValues;


            // checks the text the edit yields
            UnaryOperator<TextFormatter.Change> floatFilter = change -> {
                String newText = change.getControlNewText();
                // Digits, at most one dot, then digits: "3", "3." and "3.14" pass, while ".5",
                // "-1" and "1.2.3" are refused; empty text is allowed so the field can be cleared.
                if (newText.isEmpty() || newText.matches("^[0-9]+[.]?[0-9]*$")) {
                    return change;
                }
                return null;
            };

            TextFormatter<String> formatter = new TextFormatter<String>(floatFilter);
            inputValues.setTextFormatter(formatter);
            inputValues.textProperty().addListener(onInputChangeListener);

            inputValues.setOnKeyPressed(event -> {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    nextPage();
                }
            });

            if (newValue.getValue() != null) {
                inputValues.setText(newValue.getValue().toString());
            } else if (currentValue.getValue() != null) {
                inputValues.setText(currentValue.getValue().toString());
            }

        }// is boolean
        else if (parameter.Value.get() instanceof ManimaParameter.BooleanParameterType) {
            ManimaParameter.BooleanParameterType currentValue = (ManimaParameter.BooleanParameterType) parameter.Value.get();
            ManimaParameter.BooleanParameterType newValue = (ManimaParameter.BooleanParameterType) parameter.newValue;
            JFXCheckBox checkbox = new JFXCheckBox();
            input = checkbox;


            if (newValue.getValue() != null) {
                ((JFXCheckBox) input).setSelected(newValue.getValue());
            } else if (currentValue.getValue() != null) {
                ((JFXCheckBox) input).setSelected(currentValue.getValue());
            }

        }// is string
        else if (parameter.Value.get() instanceof ManimaParameter.StringParameterType) {
            ManimaParameter.StringParameterType currentValue = (ManimaParameter.StringParameterType) parameter.Value.get();
            ManimaParameter.StringParameterType newValue = (ManimaParameter.StringParameterType) parameter.newValue;

            JFXTextField inputValues = new JFXTextField();
            input = inputValues;

            UnaryOperator<TextFormatter.Change> stringFilter = change -> {
                String newText = change.getText(); //just need text.
                // Only the inserted text is tested, so deletions (empty inserted text) always pass
                // and a paste of "a b" is refused whole because of the space.
                if (newText.matches("[A-Za-z0-9_-]*")) {
                    return change;
                }
                return null;
            };

            TextFormatter<String> formatter = new TextFormatter<String>(stringFilter);
            inputValues.setTextFormatter(formatter);
            inputValues.textProperty().addListener(onInputChangeListener);

            inputValues.setOnKeyPressed(event -> {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    nextPage();
                }
            });

            if (newValue.getValue() != null) {
                inputValues.setText(newValue.getValue());
            } else if (currentValue.getValue() != null) {
                inputValues.setText(currentValue.getValue());
            }

        }// is dropdown
        else if (parameter.Value.get() instanceof ManimaParameter.DropDownParameter) {

            String selectedValue = ((ManimaParameter.DropDownParameter) parameter.Value.get()).getValue();
            ArrayList<String> options = ((ManimaParameter.DropDownParameter) parameter.Value.get()).getOptions();

            // A null option list becomes an empty one so the combo box can still be built.
            if (options == null) {
                options = new ArrayList<>();
            }

            JFXComboBox<String> combo = new JFXComboBox<>(FXCollections.observableArrayList(options));
            combo.getSelectionModel().select(selectedValue);

            input = combo;
        }// is boolean array
        else if (parameter.Value.get() instanceof ManimaParameter.BooleanArrayParameterType) {
            // The values of this input are written into newValue by the toggle listeners as they
            // change, so nextPage has no branch for this type.
            VBox box = new VBox();
            input = box;

            ArrayList<Boolean> values = ((ManimaParameter.BooleanArrayParameterType) parameter.Value.get()).getValue();

            ArrayList<String> labels = ((ManimaParameter.BooleanArrayParameterType) parameter.Value.get()).getLabels();

            if (values == null) {
                values = new ArrayList<>();
            }

            // without a new value, the toggles write into the current value
            if (parameter.newValue.getValue() == null) {
                parameter.newValue = parameter.Value.get();
            }

            // labels and newValue's list are both indexed by i, so each must hold at least
            // values.size() entries.
            for (int i = 0; i < values.size(); i++) {
                Boolean value = values.get(i);
                String label = labels.get(i);
                HBox line = new HBox();
                line.setAlignment(Pos.CENTER);
                box.getChildren().add(line);
                JFXToggleButton toggle = new JFXToggleButton();
                // A copy of i because the lambda can only capture an effectively final local.
                int index = i;
                toggle.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                {
                    Boolean previous = ((ManimaParameter.BooleanArrayParameterType) parameter.newValue).getValue().set(index, newValue);
                });
                // Selecting a fresh toggle fires the listener only when value is true; the
                // explicit set below also covers false, e.g. value false leaves the toggle silent
                // yet index i still receives false.
                toggle.setSelected(value);
                ((ManimaParameter.BooleanArrayParameterType) parameter.newValue).getValue().set(index, value);
                line.getChildren().add(new Label(label + " "));
                line.getChildren().add(toggle);

                line.getChildren().add(new Label(" " + parameter.unit));
            }

        } else {
            // An unrecognised value type yields no control at all.
            return null;
        }
        // The id doubles as the key nextPage uses to look the parameter up in parameters.
        input.setId(parameter.Name);
        return input;
    }

    @Override
    protected Parent getContent() {
        rebuildVbox();
        return box;
    }

    @Override
    protected void nextPage() {
        if (isAllFilled(inputFields)) {
            DialogWizard wizzard = (DialogWizard) getWizard();
            // The branch follows newValue's class, so each cast matches the control createInput
            // built for that same type.
            for (Node field : inputFields) {
                ManimaParameter param = parameters.get(field.getId());
                if (param.newValue instanceof ManimaParameter.IntegerParameterType) {
                    ((ManimaParameter.IntegerParameterType) param.newValue).setValue(Integer.parseInt((((JFXTextField) field).getText())));
                } else if (param.newValue instanceof ManimaParameter.FloatParameterType) {
                    ((ManimaParameter.FloatParameterType) param.newValue).setValue(Float.parseFloat((((JFXTextField) field).getText())));
                } else if (param.newValue instanceof ManimaParameter.BooleanParameterType) {
                    ((ManimaParameter.BooleanParameterType) param.newValue).setValue(((JFXCheckBox) field).isSelected());
                } else if (param.newValue instanceof ManimaParameter.StringParameterType) {
                    ((ManimaParameter.StringParameterType) param.newValue).setValue((((JFXTextField) field).getText()));
                } else if (param.newValue instanceof ManimaParameter.DropDownParameter) {
                    ((ManimaParameter.DropDownParameter) param.newValue).setValue(((JFXComboBox<String>) field).getValue());
                }
            }

            Collection<ManimaParameter> collection = parameters.values();
            // Values come in HashMap iteration order, which need not match the order of
            // dialogParameters.
            ArrayList<ManimaParameter> value = new ArrayList<>(collection) ;

            wizzard.dialogState.addParameters(value);
        }
    }
}
