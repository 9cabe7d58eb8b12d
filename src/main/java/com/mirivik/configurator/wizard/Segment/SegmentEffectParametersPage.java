/*
 * Builds the wizard page where each parameter of the segment's default effect gets an input row,
 * and writes the entered values back into those parameters on Finish. A list listener on the
 * effect's parameter list rebuilds the rows. The rebuild fills two parallel lists: the row nodes
 * shown in the VBox and the input/toggle pairs read by finish. Every text edit rechecks whether
 * all text fields are non-empty, which decides whether Finish is enabled. The listener is attached
 * in pageLoaded and removed in exitPage, so those two calls must stay paired.
 */
package com.mirivik.configurator.wizard.Segment;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaSegment;
import com.mirivik.configurator.manima.SegmentEffectParameter;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;
import java.util.function.UnaryOperator;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SegmentEffectParametersPage extends WizardPage {
    private VBox box;
    /**
     * One wrapper per parameter row, in parameter order. createInputGroup appends here as a side
     * effect, and isAllFilled and finish read the list.
     */
    private ArrayList<InputWrapper> inputFields = new ArrayList<>();
    /**
     * Row containers handed to the VBox. They stay in step with inputFields because
     * parametersChanged clears and refills both together.
     */
    private ArrayList<Node> nodes = new ArrayList<>();
    /**
     * Held in a field so that exitPage can remove the same listener instance that pageLoaded
     * added. A new method reference would not match it.
     */
    private ListChangeListener<SegmentEffectParameter> parameterListChangeListener = this::parametersChanged;
    /**
     * One shared listener is added to every numeric text field, so any edit rechecks the Finish
     * button.
     */
    private ChangeListener<String> onInputChangeListener = (observable, oldValue, newValue) -> onInputChanged(observable, oldValue, newValue);
    private ManimaSegment segment;

    /**
     * Only the segment is kept here. The page content is built later, when pageLoaded or
     * getContent runs.
     */
    public SegmentEffectParametersPage(SimpleObjectProperty<ManimaInterface> manimaObserver, ManimaSegment segment) {
        super("Default Effect parameters");
        this.segment = segment;
    }

    private void onInputChanged(ObservableValue<? extends String> observableValue, String s, String s1) {
        // Finish is enabled only while no text field is blank. An empty parameter list counts as
        // filled.
        getWizard().setFinishButtonDisabled(!isAllFilled(inputFields));
    }

    @Override
    protected void pageLoaded() {
        // The listener goes on first so that later parameter edits rebuild the rows.
        SegmentWizard wizzard = (SegmentWizard) getWizard();
        if (wizzard.segment.DefaultEffect != null) {
            wizzard.segment.DefaultEffect.parameters.addListener(parameterListChangeListener);
        }
        parametersChanged();
        rebuildVbox();
        // Next stays disabled because this page has no successor. Finish is enabled only if every
        // prefilled text field already has text.
        getWizard().setNextButtonDisabled(true);
        getWizard().setFinishButtonDisabled(true);
        if (isAllFilled(inputFields)) {
            getWizard().setFinishButtonDisabled(false);
        }
    }

    @Override
    protected void exitPage() {
        // Detaches the list listener so that parameter changes after leaving the page no longer
        // rebuild rows that are not shown.
        if (segment.DefaultEffect != null) {
            segment.DefaultEffect.parameters.removeListener(parameterListChangeListener);
        }
    }


    private void parametersChanged(ListChangeListener.Change<? extends SegmentEffectParameter> change) {
        parametersChanged();
    }

    private void parametersChanged() {
        // Both lists are cleared before rebuilding because createInputGroup appends to
        // inputFields. Without this, stale wrappers would remain in isAllFilled's check and in
        // finish's write-back.
        nodes.clear();
        inputFields.clear();
        if (segment.DefaultEffect.parameters != null) {
            segment.DefaultEffect.parameters.forEach(segmentParameter -> {
                Node input = createInputGroup(segmentParameter);
                this.nodes.add(input);
            });
        }
        rebuildVbox();
    }


    /**
     * Shows a modal alert titled with the alert type's name and with no header. The window's Stage
     * is reached through the dialog pane's scene to give it the application icon. showAndWait
     * blocks until the user closes it.
     */
    public static void setAlertDialog(Alert.AlertType type, String message) {
        Alert alert = new Alert(type);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image("images/Manima_con.png"));
        alert.setTitle(type.name());
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }


    /**
     * Returns false at the first text field whose trimmed text is empty. Check boxes and other
     * controls are skipped, so an empty list or one holding only check boxes returns true.
     * Example: fields "5" and "  " give false, because the second trims to "".
     */
    private static boolean isAllFilled(ArrayList<InputWrapper> controls) {
        for (InputWrapper node : controls) {
            if (node.inputfield instanceof JFXTextField && ((JFXTextField) node.inputfield).getText().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }


    /**
     * The container is created once, then cleared and refilled with the heading and the current
     * rows. The node returned by getContent therefore stays the same across rebuilds.
     */
    void rebuildVbox() {
        if (this.box == null)
            box = new VBox(15);
        this.box.getChildren().clear();

        Label label = new Label("Enter effect parameters:");
        label.setStyle("-fx-font: 18 arial;");
        box.getChildren().add(label);

        if (this.nodes != null) {
            this.box.getChildren().addAll(this.nodes);
        }
    }

    /**
     * Lays out one parameter as a row of name, input and trigger toggle, with a small description
     * line below it. Both spacer regions grow equally, so the input sits midway between the name
     * and the toggle. The description also serves as the tooltip for both the name and the input.
     * The wrapper is registered here, so each call adds one entry to inputFields.
     */
    Node createInputGroup(SegmentEffectParameter parameter) {
        VBox vbox = new VBox(5);
        HBox hbox = new HBox(10);
        Label nameLabel = new Label(parameter.Name);
        Tooltip tooltip = new Tooltip();
        tooltip.setText(parameter.Description);
        Control input = createInput(parameter);
        input.setTooltip(tooltip);
        nameLabel.setTooltip(tooltip);
        Label description = new Label(parameter.Description);
        description.setStyle("-fx-font: 10 arial;");

        JFXToggleButton controlledsw = new JFXToggleButton();
        // The toggle starts from the parameter's controllable flag, and finish writes its state
        // back.
        controlledsw.setSelected(parameter.controllable);
        Tooltip togglebuttonTooltip = new Tooltip();
        togglebuttonTooltip.setText("Check this box if this value is controlled using triggers. The given value will become the default/start value.");
        controlledsw.setTooltip(togglebuttonTooltip);

        Region pre_region = new Region();
        HBox.setHgrow(pre_region, Priority.ALWAYS);
        Region region = new Region();
        HBox.setHgrow(region, Priority.ALWAYS);
        hbox.getChildren().addAll(nameLabel, pre_region, input, region, controlledsw);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        vbox.getChildren().addAll(hbox, description);
        InputWrapper wrapper = new InputWrapper(input, controlledsw);
        inputFields.add(wrapper);
        return vbox;
    }

    /**
     * Picks the control by the runtime type of the parameter's current Value: a filtered text
     * field for integers, a decimal-filtered text field for floats, a check box for booleans, and
     * null for any other type. The initial content prefers the pending newValue and falls back to
     * Value. With neither set, the field stays empty.
     */
    Control createInput(SegmentEffectParameter parameter) {
        Control node = null;
        if (parameter.Value instanceof SegmentEffectParameter.IntegerParameterType) {
            SegmentEffectParameter.IntegerParameterType currentValue = (SegmentEffectParameter.IntegerParameterType) parameter.Value;
            SegmentEffectParameter.IntegerParameterType newValue = (SegmentEffectParameter.IntegerParameterType) parameter.newValue;
            JFXTextField textField = new JFXTextField();
            node = textField;

            // The filter sees the whole text the edit would produce. It rejects the edit by
            // returning null, so invalid keystrokes or pastes never reach the field.
            UnaryOperator<TextFormatter.Change> filter = change -> {
                String text = change.getControlNewText();

                if (fitsInt(text)) {
                    return change;
                }
                return null;
            };
            TextFormatter<String> textFormatter = new TextFormatter<>(filter);
            textField.setTextFormatter(textFormatter);
            // Added before the initial setText below, so prefilling the field also runs the Finish
            // check.
            textField.textProperty().addListener(onInputChangeListener);
            // Pressing Enter in the field tries to advance the wizard.
            textField.setOnKeyPressed(event -> {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    nextPage();
                }
            });
            if (newValue.getValue() != null)
                textField.setText(newValue.getValue().toString());
            else if (currentValue.getValue() != null) {
                textField.setText(currentValue.getValue().toString());
            }
        } else if (parameter.Value instanceof SegmentEffectParameter.FloatParameterType) {
            SegmentEffectParameter.FloatParameterType currentValue = (SegmentEffectParameter.FloatParameterType) parameter.Value;
            SegmentEffectParameter.FloatParameterType newValue = (SegmentEffectParameter.FloatParameterType) parameter.newValue;
            JFXTextField textField = new JFXTextField();
            node = textField;
            UnaryOperator<TextFormatter.Change> filter = change -> {
                String text = change.getControlNewText();
                // Accepts empty text, or at least one digit optionally followed by one dot and
                // more digits. "3", "3." and "3.25" pass, while ".5", "-1" and "1.2.3" are
                // rejected.
                if (text.isEmpty() || text.matches("^[0-9]+[.]?[0-9]*$")) {
                    return change;
                }
                return null;
            };
            TextFormatter<String> textFormatter = new TextFormatter<>(filter);
            textField.setTextFormatter(textFormatter);
            textField.textProperty().addListener(onInputChangeListener);

            textField.setOnKeyPressed(event -> {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    nextPage();
                }
            });
            if (newValue.getValue() != null)
                textField.setText(newValue.getValue().toString());
            else if (currentValue.getValue() != null) {
                textField.setText(currentValue.getValue().toString());
            }
        } else if (parameter.Value instanceof SegmentEffectParameter.BooleanParameterType) {
            SegmentEffectParameter.BooleanParameterType currentValue = (SegmentEffectParameter.BooleanParameterType) parameter.Value;
            SegmentEffectParameter.BooleanParameterType newValue = (SegmentEffectParameter.BooleanParameterType) parameter.newValue;
            JFXCheckBox checkBox = new JFXCheckBox();
            node = checkBox;
            if (newValue.getValue() != null) {
                checkBox.setSelected(newValue.getValue());
            } else if (currentValue.getValue() != null) {
                checkBox.setSelected(currentValue.getValue());
            }
        } else {
            return null;
        }
        // The parameter is stored on the control so that finish can map each control back to the
        // parameter it edits.
        node.setId(parameter.Name);
        node.setUserData(parameter);
        return node;
    }

    @Override
    protected Parent getContent() {
        // Rebuilt on every request so the returned box reflects the current rows.
        rebuildVbox();
        return box;
    }

    @Override
    protected void finish() {
        // Writes back only when every text field has text; otherwise nothing is saved and
        // super.finish() is not called. Each text is parsed according to the parameter's type and
        // stored in Value. The toggle state becomes the controllable flag.
        if (isAllFilled(inputFields)) {
            for (InputWrapper input : inputFields) {
                SegmentEffectParameter parameter = (SegmentEffectParameter) input.inputfield.getUserData();
                if (parameter.newValue instanceof SegmentEffectParameter.IntegerParameterType) {
                    ((SegmentEffectParameter.IntegerParameterType) parameter.Value).setValue(Integer.parseInt(((TextField) input.inputfield).getText()));
                } else if (parameter.Value instanceof SegmentEffectParameter.FloatParameterType) {
                    ((SegmentEffectParameter.FloatParameterType) parameter.Value).setValue(Float.parseFloat(((TextField) input.inputfield).getText()));
                } else if (parameter.Value instanceof SegmentEffectParameter.BooleanParameterType) {
                    ((SegmentEffectParameter.BooleanParameterType) parameter.Value).setValue(((JFXCheckBox) input.inputfield).isSelected());
                }
                parameter.controllable = ((JFXToggleButton) input.controlled).selectedProperty().get();
            }
            super.finish();
        }
    }

    /**
     * Pairs a parameter's input control with its "controlled by triggers" toggle.
     */
    private static class InputWrapper {
        Node inputfield;
        Node controlled;

        InputWrapper(Node inputfield, Node controlled) {
            this.controlled = controlled;
            this.inputfield = inputfield;
        }
    }
}
