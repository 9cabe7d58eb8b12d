/*
 * Shows one numeric text field, prefilled with the segment's current id, for entering a new id.
 * Finish is enabled only while the field is not blank. Finishing parses the text into the wizard's
 * newId before handing over to the base finish. The field and its row are rebuilt each time the
 * page loads.
 */
package com.mirivik.configurator.wizard.Segment;

import com.jfoenix.controls.JFXTextField;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaSegment;
import com.mirivik.configurator.wizard.WizardPage;

import java.util.ArrayList;
import java.util.function.UnaryOperator;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EditSegmentIDPage extends WizardPage {

    private VBox box;

    private ToggleGroup options = new ToggleGroup();

    private final ManimaSegment segment;
    /**
     * inputFields holds the text controls that are checked and read; nodes holds the labelled rows
     * shown in the box.
     */
    private ArrayList<Node> inputFields = new ArrayList<Node>();
    private ArrayList<Node> nodes = new ArrayList<Node>();

    // This function returns true if all the controls are filled
    private static boolean isAllFilled(ArrayList<Node> controls) {
        // Only JFXTextField nodes are checked, and text that is only whitespace counts as empty;
        // an empty list returns true.
        for (Node node : controls) {
            if (node instanceof JFXTextField) {
                if (((JFXTextField) node).getText().trim().isEmpty()) {
                    return false;
                }
            }
        }

        return true;
    }

    private ChangeListener<String> onInputChangeListener = (
        (ObservableValue<? extends String> observableValue, String oldValue, String newValue) -> {
            onInputChanged(observableValue, oldValue, newValue);
        });

    private void onInputChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        // Re-evaluated on every text change, so clearing the field disables Finish again.
        getWizard().setFinishButtonDisabled(!isAllFilled(inputFields));
    }

    @Override
    protected void pageLoaded() {
        // Finish is disabled before the field is created; prefilling the field then fires the text
        // listener and enables Finish again when the segment already has an id.
        this.getWizard().setNextButtonDisabled(true);
        this.getWizard().setFinishButtonDisabled(true);

        // Clearing both lists stops repeated loads from stacking duplicate fields.
        nodes.clear();
        inputFields.clear();

        // Create the input fields
        Node input = createInputGroup("New ID", "The new ID of the segment", "new", this.segment.SegmentId);

        nodes.add(input);

        this.rebuildVbox();
    }

    @Override
    protected void exitPage() {
    }

    public EditSegmentIDPage(
            SimpleObjectProperty<ManimaInterface> manimaInterfaceObserver, ManimaSegment segment) {
        super("Edit segment ID");
        this.segment = segment;

        options.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle oldToggle, Toggle newToggle) {
                getWizard().setNextButtonDisabled(false);
            }
        });
    }

    void rebuildVbox() {
        if (this.box == null) {
            this.box = new VBox(5);
        }
        this.box.getChildren().clear();

        // Add the input if there is any
        if (nodes != null) {
            this.box.getChildren().addAll(nodes);
        }
    }

    // Creates a Vbox with a labeled input field and its description
    Node createInputGroup(String name, String Description, String ID, Integer currentValue) {
        VBox vbox = new VBox(5);

        HBox hbox = new HBox(10);

        Label nameLabel = new Label(name);
        Tooltip tooltip = new Tooltip();
        tooltip.setText(Description);
        Control input = createInput(currentValue, ID);
        // Registered in inputFields so that isAllFilled and finish can reach it.
        inputFields.add(input);

        input.setTooltip(tooltip);
        nameLabel.setTooltip(tooltip);

        Label description = new Label(Description);
        description.setStyle("-fx-font: 10 arial;");

        hbox.getChildren().addAll(nameLabel, input);
        vbox.getChildren().addAll(hbox, description);
        return vbox;
    }

    Control createInput(Integer currentValue, String ID) {
        Control node;
        node = new JFXTextField();

        UnaryOperator<TextFormatter.Change> filter = change -> {
            String text = change.getText();

            // Only the inserted text is checked, so typing "7" passes and "a" is dropped;
            // deletions insert "", which matches, so they always pass.
            if (text.matches("[0-9]*")) {
                return change;
            }

            // Returning null discards the edit and leaves the field unchanged.
            return null;
        };
        TextFormatter<String> textFormatter = new TextFormatter(filter);
        ((TextField) node).setTextFormatter(textFormatter);

        ((TextField) node).textProperty().addListener(onInputChangeListener);
        ((TextField) node).setOnKeyPressed((KeyEvent event) -> {
            // Pressing Enter calls the page's nextPage.
            if (event.getCode().equals(KeyCode.ENTER)) {
                this.nextPage();
            }
        });

        // The listener is already attached, so this setText triggers onInputChanged; a null id
        // leaves the field empty and Finish disabled.
        if(currentValue != null)((TextField) node).setText(String.valueOf(currentValue));

        node.setId(ID);
        return node;
    }

    @Override
    protected Parent getContent() {
        // Rebuild the vbox so we can get the user input
        this.rebuildVbox();
        return this.box;
    }

    @Override
    protected void finish() {
        // Check that all the fields are filled
        if (isAllFilled(inputFields)) {
            // Pass the new id to the wizard
            EditSegmentIDWizzard wizzard = (EditSegmentIDWizzard) this.getWizard();

            // The only input field holds the new id
            Node input =  inputFields.get(0);
            // The filter allows only digits, but a value beyond the int range, for example
            // 3000000000, makes parseInt throw NumberFormatException.
            wizzard.newId = Integer.parseInt(((TextField) input).getText());
            // Reached only when the field is filled; with a blank field, finish does nothing.
            super.finish();
        }
    }
}
