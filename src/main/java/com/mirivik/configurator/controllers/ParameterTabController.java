/*
 * Builds and runs one tab of parameter settings for a single parameter category. The constructor
 * loads the tab from an FXML layout with this object as controller, which makes the loader call
 * initialize; initialize sets up the row tooltips, the cell factories of three columns and the
 * floating action buttons. Each value cell draws an editor that fits the parameter's value type
 * and sends edits through the current device interface. Integer, float, boolean and string edits
 * are sent after a 500 ms pause on a single-thread scheduler that also runs the polling; the other
 * types are sent at once. pageActivated binds the table to the interface's parameter list and
 * polls it every 1500 ms, while pageDeactivated and deviceChanged stop that polling. The
 * manimaInterface field is read whenever an action, write or poll runs, so a device switch takes
 * effect without rebuilding the cells, but pageActivated needs the field to be non-null.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXNodesList;
import com.jfoenix.controls.JFXSlider;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.FailureHandler;
import com.mirivik.configurator.manima.LoopParameter;
import com.mirivik.configurator.manima.ManimaAction;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaParameter;
import com.mirivik.configurator.manima.ManimaParameterCategory;
import com.mirivik.configurator.manima.Scene;
import com.mirivik.configurator.services.SelectedInterfaceService;
import com.mirivik.configurator.wizard.SetupFailureHandler.SetupFailureHandlerWizzard;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.util.Callback;

/**
 * Created through Guice assisted injection: the selected-interface service is injected and the
 * category is supplied by whoever calls the factory.
 */
public class ParameterTabController implements Initializable {
    /**
     * Root tab of the FXML layout, handed out by getTab.
     */
    @FXML
    private Tab tab;
    /**
     * Rows are ManimaParameter objects; pageActivated sets the items to the interface's parameter
     * list, and the value cells read their row's parameter back from this list by index.
     */
    @FXML
    private TableView<ManimaParameter> parameter_table;
    @FXML
    private TableColumn<ManimaParameter, String> parameter_column_name;
    @FXML
    private TableColumn<ManimaParameter, ManimaParameter.ParameterType<?>> parameter_column_value;
    @FXML
    private TableColumn<ManimaParameter, ObservableList<String>> parameter_column_remarks;
    @FXML
    private TableColumn<ManimaParameter, ObservableList<FailureHandler>> parameter_column_failureHandler;
    /**
     * Shown instead of fab when the category has more than one action button; addFAB fills it.
     */
    @FXML
    private JFXNodesList nodeslist;
    /**
     * Shown on its own when the category has exactly one action button.
     */
    @FXML
    private JFXButton fab;


    /**
     * Single-thread scheduler shared by the polling task and the delayed parameter writes, so
     * those run one at a time and never on the JavaFX application thread. pageActivated replaces
     * it, and pageDeactivated sets it to null.
     */
    ScheduledExecutorService executor;
    /**
     * Category shown by this tab: its Name selects the parameters to poll, its fabs become the
     * action buttons and its show flags choose the visible columns.
     */
    ManimaParameterCategory category;

    /**
     * Device the tab talks to; only deviceChanged sets it, and every action, write and poll task
     * reads it afresh when it runs.
     */
    ManimaInterface manimaInterface;
    // true while the scene controls are set to the value read from the device: their listeners send nothing back
    private boolean showingSceneValue = false;
    /**
     * Supplies the interface selected when the tab is built; initialize passes it to
     * deviceChanged.
     */
    private SelectedInterfaceService selectedInterfaceService;
    private static final String FX_TEXT_FILL_WHITE = "-fx-text-fill:WHITE";
    /**
     * Style classes for the floating buttons; the sub-button class goes on the single fab and on
     * each action entry of the list, but not on the list's own opener.
     */
    private static final String ANIMATED_OPTION_BUTTON = "animated-option-button";
    private static final String ANIMATED_OPTION_SUB_BUTTON = "animated-option-sub-button";

    /**
     * Any IOException from loading the layout is rethrown unchecked, so a missing or broken layout
     * makes construction fail.
     */
    @Inject
    ParameterTabController(SelectedInterfaceService selectedInterfaceService, @Assisted ManimaParameterCategory category) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.category = category;

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/Parameter.fxml"));
        // Must come before load so the loader injects the @FXML fields into this object and calls
        // its initialize, rather than creating a controller of its own.
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Created after load has returned, so while initialize runs the executor is still null and
        // a pageDeactivated call made from there stops nothing.
        executor = Executors.newSingleThreadScheduledExecutor();

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // With no selection model, rows cannot be selected or highlighted.
        parameter_table.setSelectionModel(null);
        parameter_table.setPlaceholder(new Label("No parameters found"));
        // Each row keeps one Tooltip and gives it the parameter's Description whenever the row is
        // reused for another item; rows without a parameter drop the tooltip.
        parameter_table.setRowFactory(tv -> new TableRow<ManimaParameter>() {
            private Tooltip tooltip = new Tooltip();

            @Override
            public void updateItem(ManimaParameter parameter, boolean empty) {
                super.updateItem(parameter, empty);
                if (parameter == null) {
                    setTooltip(null);
                } else {
                    tooltip.setText(parameter.Description);
                    setTooltip(tooltip);
                }
            }
        });
        // Each of these installs the custom cell factory of one column; the name column keeps the
        // default text cell.
        AddValueColumnToTable();
        AddErrorColumnToTable();
        addFailureHandlerColumnToTable();

        // PropertyValueFactory finds each value by the given name on ManimaParameter, through a
        // property method such as nameProperty() or a getter such as getName(), so renaming those
        // members leaves the cells empty instead of failing at compile time.
        parameter_column_name.setCellValueFactory(new PropertyValueFactory<>("name"));
        parameter_column_value.setCellValueFactory(new PropertyValueFactory<>("value"));
        parameter_column_remarks.setCellValueFactory(new PropertyValueFactory<>("errors"));
        parameter_column_failureHandler.setCellValueFactory(new PropertyValueFactory<>("failureHandlers"));
        // Stores the interface selected at build time; polling starts only later, in
        // pageActivated.
        deviceChanged(selectedInterfaceService.getSelectedInterface());

        addFAB();
    }

    /**
     * Chooses by the number of category.fabs: exactly one gives a single raised button showing its
     * name, more than one gives an expandable list behind a "⋮" opener, and none hides both
     * controls. Each button's handler calls its action through the interface that is current at
     * click time, with no parameter.
     */
    private void addFAB() {
        if (category.fabs.size() == 1) {

            fab.setVisible(true);
            nodeslist.setVisible(false);

            Label sslabel = new Label(category.fabs.get(0).name);
            sslabel.setStyle(FX_TEXT_FILL_WHITE);
            fab.setGraphic(sslabel);
            fab.setButtonType(JFXButton.ButtonType.RAISED);
            fab.getStyleClass().addAll(ANIMATED_OPTION_BUTTON, ANIMATED_OPTION_SUB_BUTTON);
            fab.setOnAction((event) -> manimaInterface.callAction(category.fabs.get(0).action, category, null, null));

        } else if (category.fabs.size() > 1) {
            fab.setVisible(false);
            nodeslist.setVisible(true);

            JFXButton nodefab = new JFXButton();
            Label sslabel = new Label("⋮");
            sslabel.setFont(new Font(30));
            sslabel.setStyle(FX_TEXT_FILL_WHITE);
            nodefab.setGraphic(sslabel);
            nodefab.setButtonType(JFXButton.ButtonType.RAISED);
            nodefab.getStyleClass().addAll(ANIMATED_OPTION_BUTTON);
            nodeslist.setSpacing(10);
            // The first node added to a JFXNodesList is the one that opens and closes it, so the
            // opener must be added before the action buttons.
            nodeslist.addAnimatedNode(nodefab);
            nodeslist.setRotate(180);


            nodeslist.setAlignment(Pos.CENTER_RIGHT);

            category.fabs.forEach((manimaFab -> {
                JFXButton button = new JFXButton();
                Label label = new Label(manimaFab.name);
                button.setGraphic(label);
                label.setStyle(FX_TEXT_FILL_WHITE);
                button.setButtonType(JFXButton.ButtonType.RAISED);
                button.getStyleClass().addAll(ANIMATED_OPTION_BUTTON, ANIMATED_OPTION_SUB_BUTTON);

                nodeslist.addAnimatedNode(button);


                // The lambda captures this entry, so each button fires its own action.
                button.setOnAction((event) -> manimaInterface.callAction(manimaFab.action, category, null, null));
            }));

        } else {
            fab.setVisible(false);
            nodeslist.setVisible(false);
        }


    }


    /**
     * Installs the value column's cell factory. Each cell owns one VBox that it clears and refills
     * on every update according to the value's type, which is found by a chain of separate
     * instanceof tests. Only the scene type keeps its controls between updates and changes them in
     * place.
     */
    private void AddValueColumnToTable() {


        Callback<TableColumn<ManimaParameter, ManimaParameter.ParameterType<?>>, TableCell<ManimaParameter, ManimaParameter.ParameterType<?>>> cellFactory
                =
                new Callback<TableColumn<ManimaParameter, ManimaParameter.ParameterType<?>>, TableCell<ManimaParameter, ManimaParameter.ParameterType<?>>>() {
                    @Override
                    public TableCell<ManimaParameter, ManimaParameter.ParameterType<?>> call(final TableColumn<ManimaParameter, ManimaParameter.ParameterType<?>> param) {
                        final TableCell<ManimaParameter, ManimaParameter.ParameterType<?>> cell = new TableCell<ManimaParameter, ManimaParameter.ParameterType<?>>() {

                            // Reused for every item the cell shows; the scene branch finds its
                            // controls in it by id, so it must keep them between updates.
                            private final VBox vbox = new VBox();
                            // pending delayed write, replaced on each edit
                            ScheduledFuture<?> scheduledTaskUniverse;
                            // Value shown by the last update, empty updates included; only the
                            // scene branch reads it, to skip equal values and to choose between
                            // updating and rebuilding.
                            private ManimaParameter.ParameterType<?> previous = null;

                            @Override
                            public void updateItem(final ManimaParameter.ParameterType item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                } else {
                                    // The row's parameter, looked up by the cell's index in the
                                    // table items; edits write its newValue and send the whole
                                    // parameter.
                                    final ManimaParameter parameter = getTableView().getItems().get(getIndex());
                                    // Integer values get an editable field when mutable, which is
                                    // disabled but still shows its value when locked; otherwise
                                    // they get a plain label with the value and unit.
                                    if (item instanceof ManimaParameter.IntegerParameterType) {
                                        vbox.getChildren().clear();
                                        vbox.setAlignment(Pos.CENTER);
                                        vbox.setSpacing(10);
                                        setGraphic(vbox);
                                        HBox hbox = new HBox();
                                        hbox.setAlignment(Pos.CENTER);
                                        vbox.getChildren().add(hbox);

                                        if (item.mutable) {
                                            final TextField textField = new TextField(item.getAsString());

                                            textField.setDisable(item.locked);

                                            textField.textProperty().addListener((observable, oldValue, newValue) -> {
                                                // Any character other than a digit or a minus is
                                                // stripped, so "12a3" becomes "123". setText fires
                                                // this listener again with the cleaned text, so this
                                                // run returns to avoid handling the value twice.
                                                if (newValue.matches(".*[^\\d-].*")) {
                                                    textField.setText(newValue.replaceAll("[^\\d-]", ""));
                                                    return;
                                                }
                                                try {
                                                    // Text such as "1-2" passes the filter but fails
                                                    // parsing, so nothing is sent for it.
                                                    parameter.newValue = new ManimaParameter.IntegerParameterType(Integer.parseInt(newValue));
                                                } catch (NumberFormatException e) {
                                                    return; // empty, a lone sign or beyond int range: nothing to send yet
                                                }

                                                // Each keystroke cancels the write still waiting and
                                                // schedules a new one 500 ms out, so typing "250"
                                                // quickly sends only 250. cancel(false) lets a write
                                                // that has already started run to its end.
                                                if (scheduledTaskUniverse != null) {
                                                    scheduledTaskUniverse.cancel(false);
                                                }
                                                // The task runs on the executor thread and reads
                                                // manimaInterface at that moment, not at the moment
                                                // it was scheduled.
                                                Runnable task = () -> manimaInterface.setParameter(parameter);
                                                scheduledTaskUniverse = executor.schedule(task, 500, TimeUnit.MILLISECONDS);

                                            });

                                            hbox.getChildren().add(textField);
                                            textField.setMinWidth(150);
                                            textField.setMaxWidth(150);

                                            // Field and unit have fixed widths of 150 and 50 px.
                                            final Label unit = new Label(" " + parameter.unit);
                                            unit.setMinWidth(50);
                                            unit.setMaxWidth(50);
                                            hbox.getChildren().add(unit);


                                        } else {

                                            // Read-only values without a value show "No value" and
                                            // no unit.
                                            if (item.getValue() == null) {
                                                hbox.getChildren().add(new Label("No value"));
                                            } else {
                                                hbox.getChildren().add(new Label(item.getAsString()));
                                                hbox.getChildren().add(new Label(" " + parameter.unit));

                                            }
                                        }


                                    }
                                    // Float values follow the same layout and 500 ms pause as
                                    // integers, with a different input filter.
                                    if (item instanceof ManimaParameter.FloatParameterType) {
                                        vbox.getChildren().clear();
                                        vbox.setAlignment(Pos.CENTER);
                                        vbox.setSpacing(10);
                                        setGraphic(vbox);
                                        HBox hbox = new HBox();
                                        hbox.setAlignment(Pos.CENTER);
                                        vbox.getChildren().add(hbox);

                                        if (item.mutable) {
                                            final TextField textField = new TextField(item.getAsString());
                                            textField.setDisable(item.locked);

                                            textField.textProperty().addListener((observable, oldValue, newValue) -> {
                                                // Accepts an optional sign, digits and at most one
                                                // dot or comma, such as "-3,5". Any other text is
                                                // refused by restoring the previous text, which
                                                // fires this listener once more with text that has
                                                // already passed.
                                                if (!newValue.matches("[-+]?[0-9]*[.,]?[0-9]*")) {
                                                    textField.setText(oldValue);
                                                    return;
                                                }
                                                try {
                                                    // A comma is read as a decimal point, so "-3,5"
                                                    // becomes -3.5f; "1." and ".5" also parse, as
                                                    // Float.parseFloat accepts them.
                                                    parameter.newValue = new ManimaParameter.FloatParameterType(Float.parseFloat(newValue.replace(',', '.')));
                                                } catch (NumberFormatException e) {
                                                    return; // empty, a lone sign or separator: nothing to send yet
                                                }
                                                if (scheduledTaskUniverse != null) {
                                                    scheduledTaskUniverse.cancel(false);
                                                }
                                                Runnable task = () -> manimaInterface.setParameter(parameter);
                                                scheduledTaskUniverse = executor.schedule(task, 500, TimeUnit.MILLISECONDS);
                                            });
                                            textField.setMinWidth(150);
                                            textField.setMaxWidth(150);
                                            hbox.getChildren().add(textField);
                                            final Label unit = new Label(" " + parameter.unit);
                                            unit.setMinWidth(50);
                                            unit.setMaxWidth(50);
                                            hbox.getChildren().add(unit);


                                        } else {

                                            if (item.getValue() == null) {
                                                hbox.getChildren().add(new Label("No value"));
                                            } else {
                                                hbox.getChildren().add(new Label(item.getAsString()));
                                                hbox.getChildren().add(new Label(" " + parameter.unit));

                                            }
                                        }


                                    }
                                    // A null value is shown as off. The toggle is disabled unless
                                    // the value is mutable and unlocked, and only then does it get
                                    // a listener; each change is written after the same 500 ms
                                    // pause.
                                    if (item instanceof ManimaParameter.BooleanParameterType) {
                                        vbox.getChildren().clear();
                                        vbox.setAlignment(Pos.CENTER);
                                        vbox.setSpacing(10);
                                        setGraphic(vbox);
                                        HBox hbox = new HBox();
                                        hbox.setAlignment(Pos.CENTER);
                                        vbox.getChildren().add(hbox);
                                        JFXToggleButton toggleButton = new JFXToggleButton();
                                        Boolean value = ((ManimaParameter.BooleanParameterType) item).getValue();
                                        if (value == null) {
                                            value = false;
                                        }
                                        toggleButton.setSelected(value);
                                        toggleButton.setDisable(!item.mutable || item.locked);
                                        if (item.mutable && !item.locked) {

                                            toggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> {
                                                parameter.newValue = new ManimaParameter.BooleanParameterType(newValue);
                                                if (scheduledTaskUniverse != null) {
                                                    scheduledTaskUniverse.cancel(false);
                                                }
                                                Runnable task = () -> manimaInterface.setParameter(parameter);
                                                scheduledTaskUniverse = executor.schedule(task, 500, TimeUnit.MILLISECONDS);
                                            });
                                        }
                                        hbox.getChildren().add(toggleButton);
                                        hbox.getChildren().add(new Label(" " + parameter.unit));
                                    }

                                    // One labelled toggle per entry. Labels are read at the same
                                    // index, so getLabels must have at least as many entries as
                                    // getValue; a null value list shows nothing.
                                    if (item instanceof ManimaParameter.BooleanArrayParameterType) {
                                        vbox.getChildren().clear();
                                        vbox.setAlignment(Pos.CENTER);
                                        vbox.setSpacing(10);
                                        setGraphic(vbox);
                                        ArrayList<Boolean> value = ((ManimaParameter.BooleanArrayParameterType) item).getValue();
                                        ArrayList<String> labels = ((ManimaParameter.BooleanArrayParameterType) item).getLabels();
                                        if (value == null) {
                                            value = new ArrayList<>();
                                        }
                                        for (int i = 0; i<value.size();i++) {
                                            Boolean bool = value.get(i);
                                            String label = labels.get(i);

                                            HBox hbox = new HBox();
                                            hbox.setAlignment(Pos.CENTER);
                                            vbox.getChildren().add(hbox);
                                            JFXToggleButton toggleButton = new JFXToggleButton();
                                            toggleButton.setSelected(bool);
                                            toggleButton.setDisable(!item.mutable || item.locked);
                                            if (item.mutable && !item.locked) {
                                                // Copied into an effectively final local so the
                                                // lambda keeps this toggle's position.
                                                int index = i;
                                                toggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> {

                                                    // newValue becomes the object returned by
                                                    // parameter.Value.get(), with its list changed at
                                                    // this toggle's index. The write is sent at once
                                                    // with no pause, so each click is one write.
                                                    parameter.newValue = (ManimaParameter.ParameterType<?>) parameter.Value.get();
                                                    ((ManimaParameter.BooleanArrayParameterType)parameter.newValue).getValue().set(index,newValue);


                                                    manimaInterface.setParameter(parameter);
                                                });
                                            }
                                            hbox.getChildren().add(new Label(label+ " "));
                                            hbox.getChildren().add(toggleButton);
                                            hbox.getChildren().add(new Label(" " + parameter.unit));

                                        }


                                    }
                                    // Options fall back to an empty list when null. Choosing an
                                    // option writes the option at the chosen index into
                                    // parameter.newValue, which must already hold a
                                    // DropDownParameter, and sends it at once.
                                    if (item instanceof ManimaParameter.DropDownParameter) {
                                        vbox.getChildren().clear();
                                        vbox.setAlignment(Pos.CENTER);
                                        vbox.setSpacing(10);
                                        setGraphic(vbox);
                                        String value = ((ManimaParameter.DropDownParameter) item).getValue();

                                        ArrayList<String> options = ((ManimaParameter.DropDownParameter) item).getOptions();
                                        if (options == null) {
                                            options = new ArrayList<>();
                                        }

                                        HBox hbox = new HBox();
                                        vbox.getChildren().add(hbox);

                                        final JFXComboBox<String> comboBox = new JFXComboBox<>(FXCollections.observableArrayList(options));
                                        hbox.getChildren().add(comboBox);
                                        // The starting choice is selected before setOnAction is
                                        // attached, so showing the current value sends nothing.
                                        comboBox.getSelectionModel().select(value);
                                        if (item.mutable && !item.locked) {
                                            comboBox.setDisable(false);
                                            final ArrayList<String> finalOptions = options;
                                            comboBox.setOnAction(event -> {
                                                ((ManimaParameter.DropDownParameter) parameter.newValue).setValue(finalOptions.get(comboBox.getSelectionModel().getSelectedIndex()));
                                                manimaInterface.setParameter(parameter);
                                            });
                                        } else {
                                            comboBox.setDisable(true);
                                        }
                                    }
                                    // Editable only when mutable and unlocked. Locked values show
                                    // as a label followed by a lock icon, and read-only values
                                    // without a value show "No value". Every text change, an empty
                                    // one included, is written after the 500 ms pause.
                                    if (item instanceof ManimaParameter.StringParameterType) {
                                        vbox.getChildren().clear();
                                        vbox.setAlignment(Pos.CENTER);
                                        vbox.setSpacing(10);
                                        setGraphic(vbox);
                                        HBox hbox = new HBox();
                                        hbox.setAlignment(Pos.CENTER);
                                        vbox.getChildren().add(hbox);

                                        if (item.mutable && !item.locked) {
                                            final TextField textField = new TextField(item.getAsString());

                                            textField.textProperty().addListener((observable, oldValue, newValue) -> {
                                                parameter.newValue = new ManimaParameter.StringParameterType(newValue);

                                                if (scheduledTaskUniverse != null) {
                                                    scheduledTaskUniverse.cancel(false);
                                                }
                                                Runnable task = () -> manimaInterface.setParameter(parameter);
                                                scheduledTaskUniverse = executor.schedule(task, 500, TimeUnit.MILLISECONDS);

                                            });

                                            hbox.getChildren().add(textField);
                                            textField.setMinWidth(150);
                                            textField.setMaxWidth(150);

                                            final Label unit = new Label(" " + parameter.unit);
                                            unit.setMinWidth(50);
                                            unit.setMaxWidth(50);
                                            hbox.getChildren().add(unit);

                                        } else {

                                            if (item.getValue() == null) {
                                                hbox.getChildren().add(new Label("No value"));
                                            } else {
                                                hbox.getChildren().add(new Label(item.getAsString()));
                                                hbox.getChildren().add(new Label(" " + parameter.unit));

                                            }
                                        }
                                        if (item.locked) {

                                            hbox.getChildren().add(new ImageView(new Image("images/icons8-lock-20.png")));
                                        }

                                    }

                                    // Skipped when item equals the value shown last, so a poll
                                    // that returns the same scene leaves the controls as they are.
                                    if (item instanceof ManimaParameter.SceneParameterType) {

                                        if (!item.equals(previous)) {
                                            // The flag is raised around the in-place update
                                            // because setValue, select and setSelected fire the
                                            // control listeners; sceneChanged sees the flag and
                                            // sends nothing, so showing the device's value does
                                            // not write it back.
                                            showingSceneValue = true;
                                            int status = updateSceneParameter(vbox, previous, parameter);
                                            showingSceneValue = false;

                                            // -1 means the existing controls do not fit the new
                                            // scene, as on the first scene this cell shows, so the
                                            // whole block is built again.
                                            if (status == -1) {
                                                vbox.getChildren().clear();
                                                vbox.setAlignment(Pos.CENTER);
                                                vbox.setSpacing(10);
                                                setGraphic(vbox);
                                                vbox.getChildren().add(buildSceneParameter(parameter));
                                            }
                                        }
                                    }

                                }
                                // Recorded on every update, including empty ones and other types,
                                // so a scene that follows any non-scene item is always rebuilt.
                                previous = item;
                            }

                        };
                        return cell;
                    }
                };

        parameter_column_value.setCellFactory(cellFactory);
    }


    /**
     * Grows to take free width in an HBox; several of them placed between controls share the spare
     * width.
     */
    private Node createSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Builds the scene editor: a title with the scene name above a row with one column per output.
     * Each column holds a vertical slider, an "Output n" label numbered from 1, an optional
     * channel toggle and a combo box with the choices blank, R, G, B and W. Spacers sit at both
     * ends and between columns, so three outputs get four spacers. Listeners are attached only
     * when the value is mutable and unlocked, and each calls sceneChanged with this block's VBox.
     */
    Node buildSceneParameter(ManimaParameter item) {

        VBox vbox = new VBox(20);
        vbox.setAlignment(Pos.CENTER);

        HBox hbox = new HBox();
        hbox.setAlignment(Pos.CENTER);
        hbox.setPadding(new Insets(10, 10, 10, 10));
        Scene scene = ((ManimaParameter.SceneParameterType) item.Value.get()).getValue();
        hbox.getChildren().add(createSpacer());

        for (int i = 0; i < scene.Values.size(); i++) {

            VBox sliderbox = new VBox(10);
            sliderbox.setAlignment((Pos.CENTER));

            JFXSlider slider = new JFXSlider();

            // The ids slider{i}, toggle{i} and combobox{i} are how sceneChanged and
            // updateSceneParameter find the controls again, so they must stay in step with those
            // lookups.
            slider.setId("slider" + i);
            slider.setMinHeight(300);
            slider.setOrientation(Orientation.VERTICAL);
            // JFXSlider keeps Slider's default minimum of 0, so the range is 0 to 255, in steps of
            // 1 from the keyboard.
            slider.setMax(255);
            slider.setBlockIncrement(1);
            slider.setValue(scene.Values.get(i));
            if (item.Value.get().mutable && !item.Value.get().locked) {
                // Fires on every change of the slider's value, so a drag sends many writes.
                slider.valueProperty().addListener((observable, oldValue, newValue) -> sceneChanged(vbox, item));
            }
            Label label = new Label("Output " + (i + 1));

            JFXToggleButton toggleButton = null;
            // Toggles exist only when ChannelToggles is set; EnableChannel must then have an entry
            // for each output.
            if (scene.ChannelToggles) {

                toggleButton = new JFXToggleButton();
                toggleButton.setId("toggle" + i);
                toggleButton.setSelected(scene.EnableChannel.get(i));
                if (item.Value.get().mutable && !item.Value.get().locked) {
                    toggleButton.selectedProperty().addListener((observable, oldValue, newValue) -> sceneChanged(vbox, item));
                }

            }
            JFXComboBox<String> comboBox = new JFXComboBox<>();
            ObservableList<String> list = FXCollections.observableArrayList();
            list.add("");
            list.add("R");
            list.add("G");
            list.add("B");
            list.add("W");
            comboBox.setItems(list);
            comboBox.setId("combobox" + i);
            // Left unselected when RgbValue has no entry for this output.
            if (scene.RgbValue.size() > i) {
                comboBox.getSelectionModel().select(scene.RgbValue.get(i));
            }

            if (item.Value.get().mutable && !item.Value.get().locked) {
                comboBox.setDisable(false);
                comboBox.setOnAction(event ->

                        sceneChanged(vbox, item)

                );

            } else {
                comboBox.setDisable(true);
            }
            if (toggleButton != null) {
                sliderbox.getChildren().addAll(slider, label, toggleButton, comboBox);

            } else {
                sliderbox.getChildren().addAll(slider, label, comboBox);
            }

            hbox.getChildren().add(sliderbox);
            hbox.getChildren().add(createSpacer());
        }

        Label titleLabel = new Label(scene.Name);
        titleLabel.setFont(new Font("verdana", 22));
        vbox.getChildren().addAll(titleLabel, hbox);

        return vbox;
    }

    /**
     * Gathers the state of every control in the block into a clone of the current scene value and
     * sends it at once. While showingSceneValue is set it returns, so updates made by the code are
     * not echoed to the device. Any failure, including one from clone, is rethrown unchecked.
     */
    private void sceneChanged(VBox vbox, ManimaParameter item) {
        if (showingSceneValue) {
            return;
        }
        ManimaParameter.SceneParameterType value = (ManimaParameter.SceneParameterType) item.Value.get();
        try {
            // Control values are written into the lists reached through the clone, not through
            // item.Value.
            ManimaParameter.SceneParameterType scene = value.clone();

            // Loop bounds come from the current value's lists; an entry whose control is not found
            // keeps what the clone holds.
            for (int i = 0; i < value.getValue().Values.size(); i++) {
                JFXSlider sl = (JFXSlider) vbox.lookup("#slider" + i);
                if (sl != null) {
                    // intValue truncates the slider position, so 127.8 sends 127.
                    scene.getValue().Values.set(i, sl.valueProperty().intValue());
                }
            }
            for (int i = 0; i < value.getValue().EnableChannel.size(); i++) {

                JFXToggleButton to = (JFXToggleButton) vbox.lookup("#toggle" + i);
                if (to != null) {

                    scene.getValue().EnableChannel.set(i, to.selectedProperty().get());
                }

            }

            for (int i = 0; i < value.getValue().RgbValue.size(); i++) {
                JFXComboBox<String> sl = (JFXComboBox<String>) vbox.lookup("#combobox" + i);
                if (sl != null) {
                    scene.getValue().RgbValue.set(i, sl.getSelectionModel().getSelectedItem());
                }
            }

            item.newValue = scene;
            manimaInterface.setParameter(item);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


    }

    // Updates the existing scene controls in place; returns -1 when they must be rebuilt
    private int updateSceneParameter(VBox vbox, ManimaParameter.ParameterType<?> previous, ManimaParameter parameter) {

        // A previous value of another type, or none, leaves no scene controls to reuse.
        if (!(previous instanceof ManimaParameter.SceneParameterType)) {
            return -1;
        }
        Scene scene = ((ManimaParameter.SceneParameterType) parameter.Value.get()).getValue();

        // A change in ChannelToggles adds or removes the toggle in every column, which only a
        // rebuild can do.
        if (scene.ChannelToggles != ((Scene) previous.getValue()).ChannelToggles) {
            return -1;
        }

        // An output without its slider, as when the new scene has more outputs than the old one,
        // forces a rebuild; controls set before that point are rebuilt anyway.
        for (int i = 0; i < scene.Values.size(); i++) {
            JFXSlider sl = (JFXSlider) vbox.lookup("#slider" + i);
            if (sl == null) {
                return -1;
            }
            sl.setValue(scene.Values.get(i));
        }

        for (int i = 0; i < scene.RgbValue.size(); i++) {
            JFXComboBox<String> sl = (JFXComboBox<String>) vbox.lookup("#combobox" + i);
            if (sl == null) {
                return -1;
            }
            sl.getSelectionModel().select(scene.RgbValue.get(i));
        }

        if (scene.ChannelToggles) {

            for (int i = 0; i < scene.EnableChannel.size(); i++) {
                JFXToggleButton to = (JFXToggleButton) vbox.lookup("#toggle" + i);
                if (to == null) {
                    return -1;

                }
                to.setSelected(scene.EnableChannel.get(i));
            }
        }

        // 0 means every listed value was applied to the existing controls.
        return 0;
    }


    /**
     * Each cell shows every string in the parameter's errors list as its own centred label; a null
     * or empty list leaves an empty box.
     */
    private void AddErrorColumnToTable() {

        Callback<TableColumn<ManimaParameter, ObservableList<String>>, TableCell<ManimaParameter, ObservableList<String>>> cellFactory
                =
                new Callback<TableColumn<ManimaParameter, ObservableList<String>>, TableCell<ManimaParameter, ObservableList<String>>>() {
                    @Override
                    public TableCell<ManimaParameter, ObservableList<String>> call(final TableColumn<ManimaParameter, ObservableList<String>> param) {
                        final TableCell<ManimaParameter, ObservableList<String>> cell = new TableCell<ManimaParameter, ObservableList<String>>() {

                            private final VBox vBox = new VBox();

                            @Override
                            public void updateItem(ObservableList<String> item, boolean empty) {
                                super.updateItem(item, empty);
                                vBox.setSpacing(2);

                                if (empty) {
                                    setGraphic(null);
                                } else {
                                    vBox.setAlignment(Pos.CENTER);

                                    vBox.getChildren().clear();

                                    setGraphic(vBox);
                                    if ((item != null) && (!item.isEmpty())) {

                                        item.forEach(s -> {
                                            vBox.getChildren().add(new Label(s));
                                        });
                                    }

                                }
                            }


                        };

                        return cell;
                    }
                };

        parameter_column_remarks.setCellFactory(cellFactory);
    }


    /**
     * Each cell lists the parameter's failure handlers, then a button to set up a new handler when
     * the parameter has a failure category, then one button per parameter action.
     */
    private void addFailureHandlerColumnToTable() {


        Callback<TableColumn<ManimaParameter, ObservableList<FailureHandler>>, TableCell<ManimaParameter, ObservableList<FailureHandler>>> cellFactory
                =
                new Callback<TableColumn<ManimaParameter, ObservableList<FailureHandler>>, TableCell<ManimaParameter, ObservableList<FailureHandler>>>() {
                    @Override
                    public TableCell<ManimaParameter, ObservableList<FailureHandler>> call(final TableColumn<ManimaParameter, ObservableList<FailureHandler>> param) {
                        final TableCell<ManimaParameter, ObservableList<FailureHandler>> cell = new TableCell<ManimaParameter, ObservableList<FailureHandler>>() {

                            private final VBox vBox = new VBox();
                            @Override
                            public void updateItem(ObservableList<FailureHandler> item, boolean empty) {
                                super.updateItem(item, empty);
                                vBox.setSpacing(2);

                                // The button handlers below need the row's parameter, and the
                                // checks that use it allow for it being null.
                                final ManimaParameter parameter = (ManimaParameter) getTableRow().getItem();


                                if (empty) {
                                    setGraphic(null);
                                } else {
                                    vBox.setAlignment(Pos.CENTER);

                                    vBox.getChildren().clear();

                                    setGraphic(vBox);
                                    if ((item != null) && (!item.isEmpty())) {

                                        FailureHandler.Failure previousFailure = null;
                                        for (FailureHandler failureHandler : item) {
                                            VBox failurebox = new VBox();
                                            failurebox.setAlignment(Pos.CENTER);
                                            // A trigger heading is written only when the failure
                                            // name differs from the previous handler's, so
                                            // handlers for failures A, A, B get the headings A and
                                            // B; handlers for the same failure share one heading
                                            // only when they are next to each other.
                                            if (previousFailure == null || !previousFailure.name.equals(failureHandler.failure.name)) {
                                                failurebox.getChildren().add(new Label("Trigger : " + failureHandler.failure.name));
                                            }
                                            failurebox.getChildren().add(createHandlerBox(failureHandler));
                                            vBox.getChildren().add(failurebox);
                                            previousFailure = failureHandler.failure;
                                        }
                                    }

                                    if (parameter != null && parameter.failureCategory != null && !parameter.failureCategory.isEmpty()) {


                                        JFXButton button = new JFXButton("Set-up new handler");
                                        button.getStyleClass().add("button-text-secondary");
                                        button.setOnAction(event -> {

                                            // The wizard is built on each click for this parameter
                                            // and the current interface, over the application's
                                            // root node.
                                            JFXDialog dialog = (new SetupFailureHandlerWizzard(Main.getRootNode(), manimaInterface, parameter));
                                            dialog.show();

                                        });

                                        vBox.getChildren().add(button);
                                    }

                                    if (parameter != null && parameter.actions != null && !parameter.actions.isEmpty()) {


                                        for (ManimaAction action : parameter.actions) {


                                            JFXButton button = new JFXButton(action.name);


                                            button.getStyleClass().add("button-text-secondary");
                                            // Calls the action for this category with this row's
                                            // parameter.
                                            button.setOnAction(event -> manimaInterface.callAction(action.action, category, parameter, null));

                                            vBox.getChildren().add(button);

                                        }


                                    }
                                }
                            }
                        };


                        return cell;
                    }
                };

        parameter_column_failureHandler.setCellFactory(cellFactory);
        parameter_column_failureHandler.setMinWidth(180);


    }

    /**
     * Lays out one handler as a three-column grid in which the first and last columns each take
     * half the width around a fixed 20 px middle column. Row 0 holds a vertical separator in the
     * middle and, in the last column, the retry and delay lines; row 1 holds the solution box
     * across all three columns.
     */
    Node createHandlerBox(FailureHandler handler) {
        GridPane gridPaneMain = new GridPane();
        gridPaneMain.setPadding(new Insets(0, 40, 0, 40));
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setHgrow(Priority.ALWAYS);
        col1.fillWidthProperty().set(true);
        col1.setHalignment(HPos.CENTER);
        col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints(20);
        col2.setHalignment(HPos.CENTER);
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setHgrow(Priority.ALWAYS);
        col3.fillWidthProperty().set(true);
        col3.setHalignment(HPos.CENTER);
        col3.setPercentWidth(50);

        gridPaneMain.getColumnConstraints().addAll(col1, col2, col3);

        VBox PriortyDelaybox = new VBox();

        // A value of 0 hides the line; maxRetries 3 shows "retry 3 times" and preDelay 200 shows
        // "200ms".
        if (handler.maxRetries != 0) {
            HBox retryBox = new HBox(10);

            retryBox.getChildren().addAll(new ImageView(new Image("images/rotate-left.png")), new Label("retry " + handler.maxRetries + " times"));

            PriortyDelaybox.getChildren().add(retryBox);

        }
        if (handler.preDelay != 0) {
            HBox delayBox = new HBox(10);

            delayBox.getChildren().addAll(new ImageView(new Image("images/clock-outline.png")), new Label(handler.preDelay + "ms"));

            PriortyDelaybox.getChildren().add(delayBox);

        }
        Separator separator = new Separator(Orientation.VERTICAL);
        separator.setStyle("-fx-text-color:#444444;");
        gridPaneMain.add(separator, 1, 0, 1, 1);
        gridPaneMain.add(PriortyDelaybox, 2, 0, 1, 1);

        ColumnConstraints sCol1 = new ColumnConstraints();
        sCol1.setHgrow(Priority.ALWAYS);
        sCol1.fillWidthProperty().set(true);
        ColumnConstraints sCol2 = new ColumnConstraints(40);
        sCol2.setHalignment(HPos.RIGHT);

        GridPane solutionBox = new GridPane(); // holds the title and contents of the solution
        solutionBox.prefWidth(4000);

        solutionBox.getColumnConstraints().addAll(sCol1, sCol2);

        // The "active" style class marks handlers whose active flag is set.
        if (handler.active) {
            solutionBox.getStyleClass().add("active");
        }
        solutionBox.getStyleClass().add("solutionBox");
        Label titleLabel = new Label(handler.solution.name);
        titleLabel.alignmentProperty().set(Pos.CENTER);
        HBox titleBox = new HBox();
        titleBox.getChildren().addAll(titleLabel);
        titleBox.alignmentProperty().set(Pos.CENTER);
        // The title spans both columns; row 1 has the property list on the left and the delete
        // button in the fixed 40 px right column.
        solutionBox.add(titleBox, 0, 0, 2, 1);

        VBox propertyBox = new VBox();


        for (LoopParameter parameter : handler.solution.parameters) {
            // The parameter named exactly "Delay (ms)" is left out; a parameter without a current
            // value shows its name with nothing after the colon.
            if (parameter.name.equals("Delay (ms)")) {
                continue;
            }

            if (parameter.currentValue != null) {
                propertyBox.getChildren().addAll(new Label(parameter.name + " : " + parameter.currentValue.getAsString()));

            } else {
                propertyBox.getChildren().addAll(new Label(parameter.name + " : "));
            }
        }


        solutionBox.add(propertyBox, 0, 1);

        Image image = new Image("images/icons8-trash-32.png");
        // The delete button appears only when removeEnabled is set; its click calls
        // removefailurehandler on the current interface.
        if (handler.removeEnabled) {
            JFXButton button = new JFXButton("", new ImageView(image));

            button.setOnAction((event) -> manimaInterface.removefailurehandler(handler));
            solutionBox.add(button, 1, 1);
        }


        gridPaneMain.add(solutionBox, 0, 1, 3, 1);

        return gridPaneMain;
    }

    /**
     * Stops the polling when no interface is selected or its licence options do not allow
     * parameters, then stores the new interface, null included. Polling is not restarted here;
     * only pageActivated does that.
     */
    void deviceChanged(ManimaInterface newInterface) {

        if (newInterface != null) {
            if (!newInterface.getSettings().getLicenceOptions().parameters) {
                pageDeactivated();
            }
        } else {
            pageDeactivated();
        }
        manimaInterface = newInterface;


    }


    /**
     * Starts a fresh poller, and shutdownNow on the old executor also drops any edit still waiting
     * out its pause. The task runs at once and then every 1500 ms, asking for the category's
     * parameters while the licence allows them and otherwise calling pageDeactivated from its own
     * thread, which ends this polling.
     */
    public void pageActivated() {

        if (executor != null) {
            executor.shutdownNow();
        }

        executor = Executors.newSingleThreadScheduledExecutor();
        Runnable task = () -> {
            if (manimaInterface.getSettings().getLicenceOptions().parameters) {

                manimaInterface.getParameterList(category.Name, false);
            } else {
                pageDeactivated();
            }
        };
        executor.scheduleAtFixedRate(task, 0, 1500, TimeUnit.MILLISECONDS);

        // The table shows the interface's parameters list itself, so changes to that list appear
        // in the table.
        parameter_table.setItems(manimaInterface.parameters);

        // Counts the visible columns: with exactly one, such as only the value column, the
        // noheader style class is added, and with any other count it is removed.
        int count = 0;
        parameter_column_remarks.setVisible(category.showRemarksColumn);
        if (category.showRemarksColumn) {

            count++;
        }
        parameter_column_failureHandler.setVisible(category.showActionHandlersColumn);
        if (category.showActionHandlersColumn) {

            count++;
        }
        parameter_column_name.setVisible(category.showNameColumn);
        if (category.showNameColumn) {

            count++;
        }
        parameter_column_value.setVisible(category.showValueColumn);
        if (category.showValueColumn) {

            count++;
        }

        if (count == 1) {
            parameter_table.getStyleClass().add("noheader");
        } else {
            parameter_table.getStyleClass().remove("noheader");
        }

    }


    /**
     * Setting executor to null makes later calls here skip the shutdown; the next pageActivated
     * creates a new executor.
     */
    public void pageDeactivated() {
        if (executor != null) {
            executor.shutdown(); // stops the polling; an edit still waiting out its pause is sent
            executor = null;
        }

    }

    public Tab getTab() {
        return this.tab;
    }


}
