/*
 * Shows the LED segments of the selected interface in a table. Each row has buttons that open
 * wizards to set an effect or edit the segment or its ID, plus a button that removes it. Loading
 * Segments.fxml in the constructor runs initialize, which installs the cell factories and a scroll
 * filter. On a device change the table is bound straight to the new interface's segments list, and
 * the change listener moves from the old list to the new one. Segment effects are requested
 * lazily: the first five on a device change, up to five from each added batch, and the rows in
 * view on each scroll.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.jfoenix.controls.JFXButton;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaSegment;
import com.mirivik.configurator.manima.SegmentEffect;
import com.mirivik.configurator.services.SelectedInterfaceService;
import com.mirivik.configurator.wizard.Segment.CreateEditSegmentWizard;
import com.mirivik.configurator.wizard.Segment.EditSegmentIDWizzard;
import com.mirivik.configurator.wizard.Segment.SetEffectWizard;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

public class LedOutputSegmentsTabController extends TabPageController {

    //region ui controls
    @FXML
    private Tab tab;
    @FXML
    private Button createSegmentButton;

    @FXML
    private TableView<ManimaSegment> segment_table;

    @FXML
    private TableColumn<ManimaSegment, Integer> segment_column_id;
    @FXML
    private TableColumn<ManimaSegment, Integer> segment_column_port;
    @FXML
    private TableColumn<ManimaSegment, Integer> segment_column_startled;
    @FXML
    private TableColumn<ManimaSegment, Integer> segment_column_length;

    @FXML
    private TableColumn<ManimaSegment, SegmentEffect> segment_column_default_effect;
    @FXML
    private TableColumn<ManimaSegment, SegmentEffect> segment_column_current_effect;

    @FXML
    private TableColumn<ManimaSegment, SegmentEffect> segment_column_actions;


    //endregion

    //region private fields
    VirtualFlow<?> vf;
    ListChangeListener<ManimaSegment> segmentListListener = this::onSegmentListChange;


    //endregion

    //region constructors and initialization
    @Inject
    public LedOutputSegmentsTabController(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService) {

        this.selectedInterfaceService = selectedInterfaceService;


        //startup
        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/Segments.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }


    @Override
    void showPage() {
        // Undoes hidePage by enabling the tab again and removing the explanatory tooltip.
        getTab().setDisable(false);
        getTab().setTooltip(null);
    }

    @Override
    void hidePage(String message) {
        // The tab stays visible but disabled, and the message is shown as its tooltip.
        getTab().setDisable(true);
        Tooltip tooltip = new Tooltip(message);
        getTab().setTooltip(tooltip);
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        //main init
        createSegmentButton.setOnAction(event -> AddSegmentButtonClicked());


        //init the segmenttable
        segment_table.setSelectionModel(null);
        // Shown whenever the bound segments list is empty.
        segment_table.setPlaceholder(new Label("No segments added"));
        addEffectToTable();
        addActionsToTable();
        addPortnumberToTable();

        // PropertyValueFactory finds values through each name's property or getter on
        // ManimaSegment. For example, "StartLed" resolves to startLedProperty() or getStartLed().
        segment_column_id.setCellValueFactory(new PropertyValueFactory<>("Id"));
        segment_column_length.setCellValueFactory(new PropertyValueFactory<>("Length"));
        segment_column_port.setCellValueFactory(new PropertyValueFactory<>("Port"));
        segment_column_startled.setCellValueFactory(new PropertyValueFactory<>("StartLed"));
        segment_column_default_effect.setCellValueFactory(new PropertyValueFactory<>("DefaultEffect"));
        segment_column_current_effect.setCellValueFactory(new PropertyValueFactory<>("CurrentEffect"));

        // On every scroll event, effects are requested for the visible rows plus one row past the
        // last visible one.
        segment_table.addEventFilter(ScrollEvent.ANY, event -> {
            // The VirtualFlow is looked up lazily because the table skin exists only after the
            // table has been shown.
            if (vf == null)
                vf = loadVirtualFlow();
            // With no visible rows, for example an empty table, there is nothing to request.
            if (vf.getFirstVisibleCell() == null)
                return;

            int firstSegment = vf.getFirstVisibleCell().getIndex();
            int lastsegment = vf.getLastVisibleCell().getIndex();

            // The bound is last + 2, so the loop stops at last + 1. If rows 3 to 8 are visible,
            // effects for rows 3 to 9 are requested.
            for (int i = firstSegment; i < lastsegment + 2; i++) {

                if (selectedInterfaceService.getSelectedInterface() != null) {
                    // Skips indices past the end of the list, such as the extra row below the last
                    // segment.
                    if (selectedInterfaceService.getSelectedInterface().segments.size() > i) {
                        selectedInterfaceService.getSelectedInterface().getSegmentEffect(selectedInterfaceService.getSelectedInterface().segments.get(i).SegmentId);
                    }
                }
            }

        });

    }

    /**
     * Installs one-based rendering on the port and start LED columns.
     */
    private void addPortnumberToTable() {
        Callback<TableColumn<ManimaSegment, Integer>, TableCell<ManimaSegment, Integer>> cellFactory
                = new Callback<TableColumn<ManimaSegment, Integer>, TableCell<ManimaSegment, Integer>>() {
            @Override
            public TableCell<ManimaSegment, Integer> call(final TableColumn<ManimaSegment, Integer> param) {

                // shows the zero-based value as one-based number
                return new TableCell<ManimaSegment, Integer>() {


                    @Override
                    public void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {
                            // Stored values are zero-based and shown one-based, so a stored port
                            // of 0 appears as 1.
                            setGraphic(new Text(Integer.toString(item + 1)));

                        }
                    }
                };
            }
        };

        // One factory serves both columns, and each call still creates a separate cell.
        segment_column_port.setCellFactory(cellFactory);
        segment_column_startled.setCellFactory(cellFactory);
    }

    private void addEffectToTable() {

        Callback<TableColumn<ManimaSegment, SegmentEffect>, TableCell<ManimaSegment, SegmentEffect>> cellFactory
                = new Callback<TableColumn<ManimaSegment, SegmentEffect>, TableCell<ManimaSegment, SegmentEffect>>() {
            @Override
            public TableCell<ManimaSegment, SegmentEffect> call(final TableColumn<ManimaSegment, SegmentEffect> param) {

                // make cell containing the effect name and its parameters
                return new TableCell<ManimaSegment, SegmentEffect>() {

                    // One VBox per cell is reused on every update and refilled each time.
                    private final VBox vbox = new VBox();

                    @Override
                    public void updateItem(SegmentEffect item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            // Cells are recycled for other rows, so the previous content must be
                            // removed first.
                            vbox.getChildren().clear();
                            setGraphic(vbox);

                            // The segment is looked up by row index to check that the row holds
                            // data before an effect is rendered.
                            ManimaSegment data = getTableView().getItems().get(getIndex());
                            if (data == null) {

                                vbox.getChildren().add(new Label("No effect"));
                                return;
                            }

                            // A segment with no default or current effect set shows "No effect"
                            // instead of a name and parameters.
                            if (item == null) {

                                vbox.getChildren().add(new Label("No effect"));

                                return;
                            }

                            vbox.getChildren().add(new Label("Effect name: " + item.Name));

                            VBox parameterBox = new VBox();
                            // Each parameter becomes one line "name : value", with the value taken
                            // through getAsString.
                            item.parameters.forEach(segmentEffectParameter -> {
                                parameterBox.getChildren().add(new Label(segmentEffectParameter.Name + " : " + segmentEffectParameter.Value.getAsString()));
                            });

                            vbox.getChildren().add(new Label("Parameters: "));
                            vbox.getChildren().add(parameterBox);
                            VBox.setMargin(parameterBox, new Insets(0, 0, 0, 50));


                        }
                    }
                };
            }
        };

        // The default and current effect columns share the same rendering.
        segment_column_default_effect.setCellFactory(cellFactory);
        segment_column_current_effect.setCellFactory(cellFactory);
    }


    private void addActionsToTable() {

        Callback<TableColumn<ManimaSegment, SegmentEffect>, TableCell<ManimaSegment, SegmentEffect>> cellFactory
                = new Callback<TableColumn<ManimaSegment, SegmentEffect>, TableCell<ManimaSegment, SegmentEffect>>() {
            @Override
            public TableCell<ManimaSegment, SegmentEffect> call(final TableColumn<ManimaSegment, SegmentEffect> param) {

                // make cell containing buttons
                return new TableCell<ManimaSegment, SegmentEffect>() {

                    // Despite its name this container is a VBox, so the four buttons stack
                    // vertically 10 px apart.
                    private final VBox hbox = new VBox();

                    @Override
                    public void updateItem(SegmentEffect item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                        } else {

                            // New buttons are built on every update, so each handler captures the
                            // segment of the row the cell is currently showing.
                            hbox.getChildren().clear();
                            setGraphic(hbox);
                            hbox.setSpacing(10);

                            ManimaSegment data = getTableView().getItems().get(getIndex());
                            if (data == null) {
                                return;
                            }


                            final JFXButton button1 = new JFXButton("set effect");
                            button1.getStyleClass().add("button-text-secondary");
                            button1.setOnAction(event -> {

                                // Wizards are placed on the StackPane stored under "rootnode" in
                                // the window's properties. createSegmentButton serves only to
                                // reach that window.
                                StackPane root = (StackPane) createSegmentButton.getScene().getWindow().getProperties().get("rootnode");
                                SetEffectWizard wizzard = new SetEffectWizard(root, data, selectedInterfaceService.getSelectedInterfaceObserver());
                                wizzard.show();

                            });

                            final JFXButton button2 = new JFXButton("edit segment");
                            button2.getStyleClass().add("button-text-secondary");
                            button2.setOnAction(event -> {


                                StackPane root = (StackPane) createSegmentButton.getScene().getWindow().getProperties().get("rootnode");
                                // The last argument is true here and false in
                                // AddSegmentButtonClicked, which separates editing an existing
                                // segment from creating one.
                                CreateEditSegmentWizard wizard = new CreateEditSegmentWizard(root, "Edit segment", data, selectedInterfaceService.getSelectedInterfaceObserver(), true);
                                wizard.show();

                            });

                            final JFXButton button3 = new JFXButton("remove segment");
                            button3.getStyleClass().add("button-text-secondary");
                            button3.setOnAction(event -> {
                                // Removal goes through the selected interface and is skipped when
                                // none is selected.
                                if (selectedInterfaceService.getSelectedInterface() != null) {


                                    selectedInterfaceService.getSelectedInterface().removeSegment(data);
                                }
                            });

                            final JFXButton button4 = new JFXButton("edit segment ID");
                            button4.getStyleClass().add("button-text-secondary");
                            button4.setOnAction(event -> {


                                StackPane root = (StackPane) createSegmentButton.getScene().getWindow().getProperties().get("rootnode");


                                // The wizard receives the row's segment and the interface
                                // observer, like the other wizards.
                                EditSegmentIDWizzard wizzard = new EditSegmentIDWizzard(root, data, selectedInterfaceService.getSelectedInterfaceObserver());
                                wizzard.show();

                            });

                            hbox.getChildren().addAll(button1, button2, button3, button4);
                        }


                    }
                };
            }
        };

        // The actions column has no value factory, so its item is always null. Non-empty rows
        // still get their buttons because only the empty flag is checked.
        segment_column_actions.setCellFactory(cellFactory);


    }


    /**
     * Treats the second child of the table skin as its VirtualFlow. The skin is null before the
     * table is shown, so this is only called from the scroll filter.
     */
    private VirtualFlow<?> loadVirtualFlow() {
        TableViewSkin<?> skin = (TableViewSkin<?>) segment_table.getSkin();
        Node node = skin.getChildren().get(1);
        VirtualFlow<?> v = (VirtualFlow<?>) node;
        return v;
    }

    //endregion

    //region event handlers


    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {

        if (oldInterface != null) {
            // Detaching the listener from the old list keeps additions to a previous interface
            // from triggering effect requests.
            oldInterface.segments.removeListener(segmentListListener);
        }

        // Binding and requests happen only when a new interface exists and its licence enables
        // this page.
        if (newInterface != null && tabEnabled) {

            newInterface.getSegments();
            // The table shows the interface's own observable list, so additions and removals
            // appear without copying.
            segment_table.setItems(newInterface.segments);


            //request the first 5 segments
            for (int i = 0; i < 5; i++) {
                // Guards short lists: with three segments, only indices 0 to 2 are requested.
                if (newInterface.segments.size() > i) {
                    newInterface.getSegmentEffect(newInterface.segments.get(i).SegmentId);
                }
            }

            // The listener is attached after the initial requests, so only later changes to the
            // list reach onSegmentListChange.
            newInterface.segments.addListener(segmentListListener);
        }


    }


    /**
     * For each pure addition, requests effects for at most the first five added segments. In a
     * batch of eight, segments one to five are requested and the rest are only iterated.
     */
    private void onSegmentListChange(ListChangeListener.Change<? extends ManimaSegment> c) {
        while (c.next()) {
            // A replacement reports both wasAdded and wasReplaced, and it is skipped.
            if (c.wasAdded() && !c.wasReplaced()) {
                int count = 0;
                for (ManimaSegment o : c.getAddedSubList()) {

                    if (count < 5) {
                        // Requests go to the currently selected interface, not to the owner of the
                        // list that changed.
                        if (selectedInterfaceService.getSelectedInterface() != null) {
                            selectedInterfaceService.getSelectedInterface().getSegmentEffect(o.SegmentId);
                        }
                        count++;
                    }

                }


            }


        }
    }


    //endregion

    //region tab settings

    @Override
    public Tab getTab() {
        return tab;
    }

    @Override
    String getPageName() {
        return "Segments";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        // This page is available only when the licence has the segments option.
        return options.segments;
    }


    //endregion

    //region  show wizzard

    public void AddSegmentButtonClicked() {
        // The create wizard gets a fresh ManimaSegment and false as its last argument, unlike the
        // edit button in each row.
        StackPane root = (StackPane) createSegmentButton.getScene().getWindow().getProperties().get("rootnode");
        CreateEditSegmentWizard wizzard = new CreateEditSegmentWizard(root, "Create segment", new ManimaSegment(), selectedInterfaceService.getSelectedInterfaceObserver(), false);
        wizzard.show();

    }


    //endregion
}
