/*
 * Shows three numeric fields (start LED, length and port) prefilled from the segment shared with
 * the other wizard pages. Start LED and port are shown one-based and stored zero-based, while
 * length is shown as stored. Next is enabled only while all fields are filled. nextPage parses
 * every field back into the segment before moving on. getContent rebuilds the fields on each call.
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
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SegmentDataPage extends WizardPage {

    private VBox box;

    /**
     * Read once from the property in the constructor, so a later change to the property is not
     * seen by this page.
     */
    private final ManimaInterface manimaInterface;
    /**
     * Cleared and refilled by rebuildVbox, so it holds only the controls currently shown, which
     * nextPage reads.
     */
    private ArrayList<Node> inputFields = new ArrayList<Node>();

    private void onChanged(ListChangeListener.Change<? extends String> c) {
        
    }

    // This function returns true if all the controls are filled
    private static boolean isAllFilled(ArrayList<Node> controls) {
        // Only JFXTextField nodes are checked, and whitespace-only text counts as empty.
        for (Node node : controls) {
            if (node instanceof JFXTextField) {
                if (((TextField) node).getText().trim().isEmpty()) {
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

    @Override
    protected void pageLoaded() {
        this.getWizard().setNextButtonDisabled(true);
        this.getWizard().setFinishButtonDisabled(true);

        // When every field already has text, as with a segment being edited, Next starts enabled.
        if (isAllFilled(inputFields)) {
            this.getWizard().setNextButtonDisabled(false);
        }

    }

    @Override
    protected void exitPage() {
        
    }

    private void onInputChanged(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        // Re-evaluated on every keystroke, so emptying any field disables Next again.
        this.getWizard().setNextButtonDisabled(!isAllFilled(inputFields));
    }

    public SegmentDataPage(SimpleObjectProperty<ManimaInterface> manimaInterfaceObserver, ManimaSegment segment) {
        super("Setup segment");
        this.manimaInterface = manimaInterfaceObserver.get();

        this.segment = segment;
        // Builds the box and fields at construction, so inputFields is populated from the start.
        this.rebuildVbox();

    }

    /**
     * Shared with the other pages of the same wizard; nextPage writes the parsed values into it.
     */
    protected ManimaSegment segment;

    void rebuildVbox() {
        if (this.box == null) {
            this.box = new VBox(5);
        }
        this.box.getChildren().clear();

        Label label = new Label("Setup segment");

        label.setStyle("-fx-font: 18 arial;");

        box.getChildren().add(label);

        if (this.inputFields != null) {
            // The fields are recreated below, drop the old ones
            this.inputFields.clear();

           // Start led and port are shown one-based
           Integer startLedVal;
           Integer PortNummerVal;
           if(this.segment.StartLed == null) {
            startLedVal = null;
           } else
           {
            // For example, a stored StartLed of 0 is shown as 1; a null value leaves the field
            // empty.
            startLedVal = this.segment.StartLed + 1;
           }

           if(this.segment.Port == null)
           {
            PortNummerVal = null;
           } else
           {
            // For example, a stored Port of 2 is shown as 3.
            PortNummerVal = this.segment.Port + 1;
           }

            // Create the input fields
            Node startLedInput = createInputGroup("Start led", "The first led in the segment", 
            startLedVal);

            // Length is shown without any offset.
            Node lenghtInput = createInputGroup("Length", "The lenght of the segment (number of leds)",
             this.segment.Length);

            Node portInput = createInputGroup("Port", "The segments port", 
            PortNummerVal);

            box.getChildren().addAll(startLedInput, lenghtInput, portInput);

        
                
        }

    }

    // Creates a Vbox with a labeled input field and its description
    Node createInputGroup(String title, String descriptionText, Integer value) {
        VBox vbox = new VBox(5);

        HBox hbox = new HBox(10);

        Label nameLabel = new Label(title);
        Tooltip tooltip = new Tooltip();
        tooltip.setText(descriptionText);

        // The title doubles as the control id, which nextPage matches in its switch; renaming a
        // title without changing the matching case means that field is never saved.
        Control input = createInput(title,value);

        inputFields.add(input);


        input.setTooltip(tooltip);
        nameLabel.setTooltip(tooltip);

        Label description = new Label(descriptionText);
        description.setStyle("-fx-font: 10 arial;");

        hbox.getChildren().addAll(nameLabel, input);
        vbox.getChildren().addAll(hbox, description);
        return vbox;
    }

    Control createInput(String id, Integer value) {
        Control node;
        node = new JFXTextField();


        UnaryOperator<TextFormatter.Change> filter = change -> {
            // The whole text that would result from the edit is passed to fitsInt, not just the
            // inserted characters; a false result discards the edit.
            String text = change.getControlNewText();

            if (fitsInt(text)) {
                return change;
            }

            return null;
        };
        TextFormatter<String> textFormatter = new TextFormatter(filter);
        ((TextField) node).setTextFormatter(textFormatter);

        // The prefill happens before the listener is attached, so it does not call onInputChanged;
        // pageLoaded sets the initial state of Next instead.
        if(value != null)
        {
            ((TextField) node).setText(value.toString());
        }


        ((TextField) node).textProperty().addListener(onInputChangeListener);
        ((TextField) node).setOnKeyPressed((KeyEvent event) -> {
            // Enter advances only when all fields are filled, matching the rule for the Next
            // button.
            if (event.getCode().equals(KeyCode.ENTER) && isAllFilled(inputFields)) {
                this.nextPage();
            }
        });
        node.setId(id);
        return node;
    }


    @Override
    protected Parent getContent() {
        // Rebuild the vbox so we can get the user input
        this.rebuildVbox();
        return this.box;
    }


    @Override
    protected void nextPage() {
        
        // Each control is matched by its id. For example, "Start led" 1 is stored as 0, "Port" 3
        // is stored as 2, and "Length" is stored unchanged.
        for (Node input : inputFields) {
            
            switch(input.getId())
            {
                case "Start led":
                    segment.StartLed = Integer.parseInt(((JFXTextField) input).getText()) -1;
                break;
                case "Length":
                    segment.Length = Integer.parseInt(((JFXTextField) input).getText());
                break;
                case "Port":
                    segment.Port = Integer.parseInt(((JFXTextField) input).getText()) - 1;
                break;
            }
            
        }

        // Moves on only after the segment is updated, so later pages see the new values.
        super.nextPage();
    }

}
