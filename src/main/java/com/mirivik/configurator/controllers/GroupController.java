/*
 * Shows a table of every known interface whose group id equals the selected interface's group id,
 * and lets the user edit each row's group id. deviceChanged moves a group id listener from the old
 * interface to the selected one and calls changedGroup. changedGroup stores the group, updates the
 * label, rebuilds the rows from manimaInterfaceService's map and re-registers the map listener.
 * Row edits are debounced on a single-thread scheduler: after 500 ms the device is updated off the
 * FX thread, then the settings and table are updated on it. While the identify switch is on, every
 * listed interface has test mode enabled.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.manima.Configuration;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.ManimaInterfaceService;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;

public class GroupController extends TabPageController {
    @FXML
    private TableView<Configuration> group_table;
    @FXML
    private TableColumn<Configuration, String> group_column_name;
    @FXML
    private TableColumn<Configuration, String> group_column_ip;
    @FXML
    private TableColumn<Configuration, Number> group_column_group;
    @FXML
    private Label tableLabel;
    @FXML
    private JFXToggleButton identifyGroupSwitch;
    private ManimaInterfaceService manimaInterfaceService;

    /**
     * Backs the table and holds the Configuration of each interface whose group id matched
     * currentGroup at the last reload or map change.
     */
    ObservableList<Configuration> entries = FXCollections.observableArrayList();

    ChangeListener<Number> onGroupIdChangeListener = (observable, oldValue, newValue) -> onGroupIdChanged(observable, oldValue, newValue);
    MapChangeListener<String, ManimaInterface> onManimaIfListChangeListener = this::manimaListChanged;
    ChangeListener<Boolean> onGroupIdentifyChangeListener = (observable, oldValue, newValue) -> onIdentifyChanged(observable, oldValue, newValue);

    /**
     * Null until changedGroup first runs; no group id value equals null, so the table then stays
     * empty.
     */
    Number currentGroup;
    ScheduledExecutorService executor;
    /**
     * Holds the pending debounce task of each row, keyed by row index, so a newer keystroke in the
     * same row can cancel it; reloadGroupTable clears the map without cancelling the tasks.
     */
    Hashtable<Integer, ScheduledFuture<?>> scheduledTasks = new Hashtable<>();

    /**
     * Loads Grouping.fxml with this instance as controller, so initialize runs inside this
     * constructor; the field assignments must stay before load because initialize uses main. An
     * IOException from load is rethrown unchecked.
     */
    @Inject
    GroupController(FXMLLoader fxmlLoader, ManimaInterfaceService manimaInterfaceService, SelectedInterfaceService selectedInterfaceService, Maincontroller maincontroller) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.manimaInterfaceService = manimaInterfaceService;
        this.main = maincontroller;
        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/Grouping.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        main.configureTab(tab, "images/icons8_group_objects_50px.png", false, false, this, 400, false);

        // PropertyValueFactory looks up the matching ...ObsProperty() method on each
        // Configuration, so these names must match those accessors.
        group_column_ip.setCellValueFactory(new PropertyValueFactory("ipAddressObs"));
        group_column_name.setCellValueFactory(new PropertyValueFactory("nameObs"));
        group_column_group.setCellValueFactory(new PropertyValueFactory("groupIdObs"));

        // A null selection model turns off row selection.
        group_table.setSelectionModel(null);
        group_column_group.setMinWidth(100);

        // A single thread runs every debounce task, so device updates run one at a time in
        // scheduled order.
        executor = Executors.newSingleThreadScheduledExecutor();

        identifyGroupSwitch.selectedProperty().addListener(onGroupIdentifyChangeListener);

        // Each call of updateItem for a non-empty cell builds a new text field holding the current
        // group id, with its own listener.
        group_column_group.setCellFactory(tc -> new TableCell<Configuration, Number>() {
            @Override
            protected void updateItem(Number power, boolean empty) {
                super.updateItem(power, empty);

                if (empty || power == null) {
                    setText(null);
                    setGraphic(null);
                }
                else {

                    // The row's Configuration is looked up by this cell's index in the table
                    // items.
                    Configuration config = group_table.getItems().get(getIndex());
                    setText(null);
                    HBox hb = new HBox(7);
                    hb.setAlignment(Pos.CENTER);
                    JFXTextField textField = new JFXTextField(power.toString());
                    textField.setAlignment(Pos.CENTER);
                    textField.setPrefWidth(200);
                    textField.setUserData(power);
                    hb.getChildren().add(textField);
                    setGraphic(hb);
                    textField.textProperty().addListener((observable, oldValue, newValue) -> {
                        // Non-digit characters are stripped, for example "12a" becomes "12";
                        // setText fires this listener again with the cleaned text, which then
                        // takes the else branch.
                        if (!newValue.matches("\\d*")) {
                            textField.setText(newValue.replaceAll("[^\\d]", ""));
                        }
                        else {
                            // Empty text schedules nothing, so clearing the field leaves the group
                            // id unchanged.
                            if (!newValue.isEmpty()) {
                                // cancel(false) stops a task that has not started yet but does not
                                // interrupt one already running.
                                if (scheduledTasks.containsKey(getIndex())) {
                                    scheduledTasks.get(getIndex()).cancel(false);
                                }
                                // Debounce: apply the new group id only after typing pauses
                                Runnable task = () -> {
                                    // Runs on the executor thread; a digit string past the int
                                    // range, such as 3000000000, makes parseInt throw inside the
                                    // task, so neither update happens.
                                    config.manimaInterface.setGroupId(Integer.parseInt(newValue));
                                    // Settings and table are changed on the FX thread; the reload
                                    // drops this row when the new id no longer equals
                                    // currentGroup.
                                    Platform.runLater(() -> {
                                        config.setGroupId(Integer.parseInt(newValue));
                                        reloadGroupTable();
                                    });
                                };

                                // getIndex() is read when the text changes, so the key is the
                                // cell's index at that moment.
                                scheduledTasks.put(getIndex(), executor.schedule(task, 500, TimeUnit.MILLISECONDS));
                            }
                        }

                    });

                }
            }
        });

        group_table.setItems(entries);


    }

    /**
     * Rebuilds the rows from the service map. When identify is on, test mode is first switched off
     * for the old rows and then on again for the new rows, so interfaces that left the group stop
     * their test.
     */
    private void reloadGroupTable() {
        boolean groupidentifyEnabled = identifyGroupSwitch.selectedProperty().getValue();
        if (groupidentifyEnabled) {
            setIdentify(false);
        }
        entries.clear();
        scheduledTasks.clear();
        manimaInterfaceService.getList().forEach((key, manimaInterface) -> {
            if (manimaInterface.getSettings().groupIdObsProperty().getValue().equals(currentGroup)) {
                entries.add(manimaInterface.getSettings());
            }
        });
        if (groupidentifyEnabled) {
            setIdentify(true);
        }
    }

    /**
     * Added interfaces are listed at once if they are in currentGroup. Removed ones are taken out
     * later on the FX thread; remove does nothing if the settings were not listed.
     */
    private void manimaListChanged(MapChangeListener.Change<? extends String, ? extends ManimaInterface> change) {
        if (change.wasAdded()) {
            ManimaInterface manima = change.getValueAdded();
            if (manima.getSettings().groupIdObsProperty().getValue().equals(currentGroup)) {
                entries.add(manima.getSettings());
            }
        }
        else {
            ManimaInterface manima = change.getValueRemoved();
            Platform.runLater(() -> entries.remove(manima.getSettings()));
        }
    }

    @Override
    String getPageName() {
        return "Group";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return options.grouping;
    }


    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {
        if (oldInterface != null) {
            oldInterface.getSettings().groupIdObsProperty().removeListener(onGroupIdChangeListener);
        }
        if (selectedInterfaceService.getSelectedInterface() != null && tabEnabled) {
            changedGroup(selectedInterfaceService.getSelectedInterface().getSettings().groupIdObsProperty().getValue().intValue());
            selectedInterfaceService.getSelectedInterface().getSettings().groupIdObsProperty().addListener(onGroupIdChangeListener);
        }
    }

    private void onGroupIdChanged(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        changedGroup(newValue.intValue());
    }

    private void onIdentifyChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        setIdentify(newValue);
    }

    /**
     * Sets test mode on or off for every interface currently listed in entries.
     */
    void setIdentify(Boolean enabled) {
        entries.forEach(configuration -> {
            configuration.manimaInterface.setEnableTest(enabled);
        });
    }

    /**
     * The label text is queued on the FX thread. The map listener is removed before it is added,
     * so repeated calls leave one registration.
     */
    private void changedGroup(int value) {
        currentGroup = value;

        Platform.runLater(() -> tableLabel.setText("Interfaces in group " + value));

        reloadGroupTable();
        manimaInterfaceService.getList().removeListener(onManimaIfListChangeListener);
        manimaInterfaceService.getList().addListener(onManimaIfListChangeListener);
    }
}
