/*
 * Shows one output port as an editable list of universe numbers plus LED type and color order
 * pickers. The constructor loads Output_Cell.fxml with itself as controller, and changeOutputPort
 * then binds the cell to an OutputPort. It copies the port's mapping, LED type and color order
 * into the view and listens for later changes to them. User edits are turned back into integers or
 * values and sent to the selected interface through SelectedInterfaceService; the port itself is
 * not written. universeList is the shared state: every entry has the form "Uni: N", and several
 * methods parse the token after the whitespace back to N.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.mirivik.configurator.manima.OutputPort;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class MappingPortCellController implements Initializable {
	
	///==========/ Fxml Components /==============\\\
	@FXML
	private VBox vBox;
	@FXML
	private HBox hBox;
	@FXML
	private Text portLabel;
	@FXML
	private TextField tillTextField;
	@FXML
	private TextField fromTextField;
	@FXML
	private ListView<String> mapping_listView;
	@FXML
	private JFXComboBox<String> ledTypeComboBox;
	@FXML
	private JFXComboBox<String> colorOrderComboBox;
	@FXML
	private JFXButton addButton;
	
	@Inject
	private SelectedInterfaceService selectedInterfaceService;
	
	/**
	 * Backing list of the list view; each entry must stay "Uni: N", because updateListView,
	 * addNumberToList and updateController split on whitespace and parse the second token.
	 */
	private ObservableList<String> universeList = FXCollections.observableArrayList();
	
	OutputPort outputPort;
	
	ScheduledExecutorService executor;
	
	/**
	 * The listeners are kept in fields so destroy can pass the exact same instances to
	 * removeListener; a new lambda there would not match.
	 */
	ChangeListener<String> ledtypeChangeListener = (observable, oldValue, newValue) -> onLedTypeChanged(observable, oldValue, newValue);
	ChangeListener<String> colorOrderChangeListener = (observable, oldValue, newValue) -> onColorOrderChanged(observable, oldValue, newValue);
	/**
	 * The change details are ignored; any change to the port's mapping rebuilds the whole
	 * displayed list.
	 */
	ListChangeListener<Integer> mappingChangeListener = this::onMappingChanged;
	
	@Inject
	public MappingPortCellController(@Assisted OutputPort outputPort) {
		// FXMLLoader.load calls initialize before the constructor returns, while Guice fills the
		// @Inject field selectedInterfaceService only afterwards, so initialize must not use that
		// service.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/Output_Cell.fxml"));
        fxmlLoader.setController(this);
        executor = Executors.newSingleThreadScheduledExecutor();
        
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or broken FXML file makes construction fail with an unchecked exception
            // instead of leaving a cell without components.
            throw new RuntimeException(exception);
        }
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Multiple selection lets delete and the Delete key remove several universes at once.
		mapping_listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		mapping_listView.setItems(universeList);
		// Items are filled before the action handlers are attached below, so filling them sends
		// nothing to the device.
		update_ledOrderCombobox();
		
		addButton.setOnAction(event -> addButtonPressed((ActionEvent)event));
		ledTypeComboBox.setOnAction(event -> ledTypeChanged((ActionEvent) event));
		colorOrderComboBox.setOnAction(event -> colorOrderChanged((ActionEvent) event));
	}
	
	private void onColorOrderChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		// Selecting a value here changes the combo's value, which fires its action;
		// colorOrderChanged then finds it equal to the port's value and sends nothing.
		colorOrderComboBox.getSelectionModel().select(newValue);
	}
	
	private void onLedTypeChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		ledTypeComboBox.getSelectionModel().select(newValue);
	}

	private void onMappingChanged(javafx.collections.ListChangeListener.Change<? extends Integer> c) {
		updateFromMapping();
	}
	
	/**
	 * Unhooks the previously bound port first, so each cell listens to one port at a time; the
	 * label is 1-based, so id 0 shows "Port 1".
	 */
	public void changeOutputPort(OutputPort outputPort) {
		destroy();
		this.outputPort = outputPort;
		portLabel.setText("Port " + (outputPort.getId() + 1));

		//Add listeners
		outputPort.mapping.addListener(mappingChangeListener);
		outputPort.ledType.addListener(ledtypeChangeListener);
		outputPort.colorOrder.addListener(colorOrderChangeListener);
		// The color order picker is shown only when the device's licence options include color
		// order.
		colorOrderComboBox.setVisible(outputPort.manimaInterface.getSettings().getLicenceOptions().colororder);

		updateFromMapping();
		update_Combobox();
		colorOrderComboBox.getSelectionModel().select(outputPort.colorOrder.getValue());
		ledTypeComboBox.getSelectionModel().select(outputPort.ledType.getValue());
		// The device is asked to report mapping table, LED types and color order only for the
		// features its licence enables; runLater defers these requests until the current UI event
		// has finished.
		Platform.runLater(() -> {
			if(outputPort.manimaInterface.getSettings().getLicenceOptions().led_output) {
				outputPort.manimaInterface.getMappingTable(outputPort.getId());
			}
			if(outputPort.manimaInterface.getSettings().getLicenceOptions().ledtype) {
				outputPort.manimaInterface.getLedTypes(outputPort.getId());
			}
			if(outputPort.manimaInterface.getSettings().getLicenceOptions().colororder) {
				outputPort.manimaInterface.getLedColorOrder(outputPort.getId());
			}
		});
	}
	
	public VBox getBox() {
		return vBox;
	}
	
	public void destroy() {
		// Null on the first bind, when there is nothing to unhook.
		if(outputPort != null) {
			outputPort.colorOrder.removeListener(colorOrderChangeListener);
			outputPort.ledType.removeListener(ledtypeChangeListener);
			outputPort.mapping.removeListener(mappingChangeListener);
		}
	}
	
	private void updateFromMapping() {
		// runLater keeps the list mutation on the FX application thread, whichever thread the
		// mapping change came from.
		Platform.runLater(() -> {
			universeList.clear();
			for (int x=0; x < outputPort.mapping.size(); x++) {
				universeList.add("Uni: " + outputPort.mapping.get(x));
			}
		});
	}
	
	/**
	 * Three cases: both fields numeric adds the range, for example from 5 till 8 adds Uni 5 to Uni
	 * 8. A non-empty but invalid from shows an alert. Both empty appends the next universe. After
	 * a successful add, the full list is sent to the device.
	 */
	private void addButtonPressed(ActionEvent actionEvent) {
		//Check if a valid number is filled in
		if(isNumber(fromTextField.getText()) && isNumber(tillTextField.getText())) {
			int from = toNumber(fromTextField.getText());
			int to = toNumber(tillTextField.getText());
			if(validNumber(from, to)) {
				updateListView(mapping_listView, universeList, from, to);
				updateController(universeList);
			}
		}
		//From is filled in but the range is not valid
		else if(fromTextField.getText() != null && !fromTextField.getText().equals("")) {
			Maincontroller.setAlertDialog(Alert.AlertType.INFORMATION, "Please enter a valid number.");
		}
		//No range given: append the next universe
		else {
			addNumberToList(mapping_listView, universeList);
			updateController(universeList);
		}
	}
	
	public void delButtonPressed() {
		// The whole remaining list is sent afterwards, not just the removed entries.
		deleteItemsFromViewList(mapping_listView);
		updateController(universeList);
	}
	
	public void keyPressed(KeyEvent e) {
		if(e.getCode() == KeyCode.DELETE) {
			deleteItemsFromViewList(mapping_listView);
			updateController(universeList);
		}
	}
	
	private void ledTypeChanged(ActionEvent actionEvent) {
		//Change selected interface ledType
		if(outputPort.getLedType() != null) {
			// The equality check keeps a value that came from the port itself, selected through
			// the listener, from being sent straight back to the interface.
			if(!outputPort.getLedType().equals(ledTypeComboBox.getValue()) && ledTypeComboBox.getValue() != null) {
				if(selectedInterfaceService.getSelectedInterface() != null)
					selectedInterfaceService.getSelectedInterface().setLedType(outputPort.getId(), ledTypeComboBox.getValue());
			}
		}
	}
	private void colorOrderChanged(ActionEvent actionEvent) {
		//Change selected interface color order
		if(outputPort.getLedColorOrder() != null) {
			if(!outputPort.getLedColorOrder().equals(colorOrderComboBox.getValue()) && colorOrderComboBox.getValue() != null) {
				if(selectedInterfaceService.getSelectedInterface() != null)
					selectedInterfaceService.getSelectedInterface().setLedColorOrder(outputPort.getId(), Arrays.asList(colorOrderComboBox.getValue().split("-")));
			}
		}
	}
	/**
	 * parseUnsignedInt throws on null, empty or negative text, caught here as false. Text above
	 * Integer.MAX_VALUE, for example "3000000000", parses to a negative int and is rejected by the
	 * >= 0 test.
	 */
	private boolean isNumber(String string) {
		try {
			return Integer.parseUnsignedInt(string) >= 0;
		}catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Callers check isNumber first; otherwise this throws NumberFormatException.
	 */
	private int toNumber(String number) {
		return Integer.parseUnsignedInt(number);
	}
	
	/**
	 * Shows the matching alert and returns false. from equal to to is allowed, so 7..7 adds one
	 * universe. There is no lower bound, so 0 passes.
	 */
	private boolean validNumber(int from, int to) {
		if(from > to) {
			Maincontroller.setAlertDialog(Alert.AlertType.INFORMATION, "Please make sure the universes are in the right order.");
			return false;
		}
		if(to > 2048) {
			Maincontroller.setAlertDialog(Alert.AlertType.INFORMATION, "The interface currently only supports systems with max 2048 universes");
			return false;
		}
		return true;
	}
	
	/**
	 * Always removes the first currently selected index, then re-reads the selection because
	 * removing an item changes the selected indices; the count taken at the start limits the
	 * number of removals.
	 */
	private void deleteItemsFromViewList(ListView<String> list){
        //Get selected list from the listview
        List<Integer> selectedIndices = list.getSelectionModel().getSelectedIndices();
        int nr_of_indices = selectedIndices.size();
        int i = 0;
        //Loop through all selected objects
        while(i < nr_of_indices && selectedIndices.get(0) >= 0){ //Check if the currently selected object is valid
            list.getItems().remove(selectedIndices.get(0).intValue()); //Remove the selected index
            //Reload all selected items
            selectedIndices = list.getSelectionModel().getSelectedIndices();
            i++;
        }
    }
	
	/**
	 * Same rebuild as the no-argument updateFromMapping, but with the source, list view and target
	 * list passed in, and the list reattached to the view.
	 */
	private void updateFromMapping(ObservableList map, ListView<String> mapping_list, ObservableList<String> list) {
		Platform.runLater(() -> {
			list.clear();
			for(Object uni: map) {
				list.add("Uni: " + uni);
			}
			mapping_list.setItems(list);
		});
	}
	/**
	 * Appends the range, then rebuilds the list sorted and without duplicates. Example: [Uni: 3,
	 * Uni: 7] plus 5..7 gives 3,7,5,6,7, which sorts to 3,5,6,7,7 and is rebuilt as 3,5,6,7.
	 */
	private void updateListView(ListView<String> view, ObservableList<String> list, int from, int to) {
		for(int i = from; i <= to; i++) {
			list.add("Uni: " + i);
		}
		//Sorting list after adding new range
		ObservableList<Integer> dummy = FXCollections.observableArrayList();
		for(String s: list) {
			dummy.add(Integer.parseInt(s.split("\\s")[1]));
		}
		dummy = dummy.sorted();
		list.clear();
		for(Integer integer: dummy) {
			if(!list.contains("Uni: " + integer)) {
				list.add("Uni: " + integer);
			}
		}
		view.setItems(list);
	}
	
	private void update_Combobox() {
		// With no selected interface the LED type picker ends up empty.
		ObservableList<String> comboboxList = FXCollections.observableArrayList();
		if(selectedInterfaceService.getSelectedInterface() != null) {
			comboboxList.addAll(selectedInterfaceService.getSelectedInterface().getSettings().getListOfLedtypes());
		}
		//Disable event handler of combobox.
		EventHandler<ActionEvent> handler = ledTypeComboBox.getOnAction();
		ledTypeComboBox.setOnAction(null);
		ledTypeComboBox.setItems(comboboxList);
		//Set event handler of combobox
		ledTypeComboBox.setOnAction(handler);
	}

	private void update_ledOrderCombobox() {
		// Eighteen fixed orders: six RGB permutations, the same six with W first, and the same six
		// with W last.
		ObservableList<String> list = FXCollections.observableArrayList();
		list.add("R-G-B");
		list.add("R-B-G");
		list.add("B-G-R");
		list.add("B-R-G");
		list.add("G-B-R");
		list.add("G-R-B");

		list.add("W-R-G-B");
		list.add("W-R-B-G");
		list.add("W-B-G-R");
		list.add("W-B-R-G");
		list.add("W-G-B-R");
		list.add("W-G-R-B");

		list.add("R-G-B-W");
		list.add("R-B-G-W");
		list.add("B-G-R-W");
		list.add("B-R-G-W");
		list.add("G-B-R-W");
		list.add("G-R-B-W");

		//Disable event handler of combobox.
		EventHandler<ActionEvent> handler = colorOrderComboBox.getOnAction();
		colorOrderComboBox.setOnAction(null);
		colorOrderComboBox.setItems(list);
		//Set event handler of combobox
		colorOrderComboBox.setOnAction(handler);
	}
	/**
	 * Appends one past the last entry, for example after "Uni: 12" it adds "Uni: 13", and it
	 * starts at "Uni: 1" on an empty list. The loop body runs exactly once. A last entry of 2048
	 * triggers the validNumber alert and nothing is added.
	 */
	private void addNumberToList(ListView<String> listview, ObservableList<String> list) {
		if(list.size() > 0) {
			int largest = Integer.parseInt(list.get(list.size() -1).split("\\s")[1]);
			for(int i = largest; i < largest +1; i++) {
				if(validNumber(i+1, i+1))
					list.add("Uni: " + (i+1));
			}
		}
		else {
			list.add("Uni: 1");
		}
		listview.setItems(list);
	}

	/**
	 * Turns each "Uni: N" back into N in list order and sends the whole table for this port.
	 * Nothing is sent when no interface is selected.
	 */
	private void updateController(ObservableList<String> port) {
		ObservableList<Integer> List = FXCollections.observableArrayList();
		
		if(port == null) {
			return;
		}
		
		for(Object uni: port) {
			List.add(Integer.parseInt(((String)uni).split("\\s")[1]));
		}
		if(selectedInterfaceService.getSelectedInterface() != null)
			selectedInterfaceService.getSelectedInterface().setMappingTable(List, outputPort.getId());
	}
}
