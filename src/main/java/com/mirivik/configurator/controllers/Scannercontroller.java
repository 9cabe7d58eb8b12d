/*
 * Shows every device found by the interface service as a row in a tree table, with each device's
 * linked extensions nested beneath it as child rows, and keeps the table, the device count and the
 * shared selected-device service in step with it. A map listener on the service adds or removes
 * top-level entries in templist, and the RecursiveTreeItem built from that list mirrors them into
 * the table. Per-column cell factories draw labels, status icons and controls. They attach
 * listeners to the shown device's observable flags so a cell redraws itself. The constructor loads
 * the FXML with this object as controller, which runs initialize and wires all of this up.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXPopup;
import com.jfoenix.controls.JFXToggleButton;
import com.jfoenix.controls.JFXTreeTableColumn;
import com.jfoenix.controls.RecursiveTreeItem;
import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.Configuration;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.ManimaInterfaceService;
import com.mirivik.configurator.services.SelectedInterfaceService;
import com.mirivik.configurator.wizard.Extension.DeRegisterExtensionWizard;
import com.mirivik.configurator.wizard.Extension.RegisterExtensionWizard;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class Scannercontroller extends TabPageController implements Initializable {
    /**
     * Backing list of top-level rows. The table root is built from it in initialize, so adding or
     * removing an entry here adds or removes a device row. Child rows live in each entry's own
     * children list instead.
     */
    ObservableList<ScannerEntry> templist = FXCollections.observableArrayList();
    @FXML
    private TreeTableView<ScannerEntry> scanner_table;

    /**
     * Stored in a field so that the same listener instance can be attached to each device's
     * licence options when the device appears, and detached again when it is removed.
     */
    ChangeListener<LicenceOptions> licenceoptionsChangeListener = (observableValue, oldValue, newValue) -> onLicenceOptionsChanged(observableValue, oldValue, newValue);

    @FXML
    private Label deviceCountLabel;
    private final ManimaInterfaceService manimaInterfaceService;
    private final SelectedInterfaceService selectedInterfaceService;

    /**
     * Returns true unconditionally, so this page does not depend on the selected device being
     * reachable.
     */
    @Override
    boolean pageActiveWhenNotReachable() {
        return true;
    }

    /**
     * main is assigned before load() because FXMLLoader calls initialize during loading, and
     * initialize uses main at once to configure the tab. Loading therefore finishes the whole
     * table setup inside the constructor. A missing or broken FXML resource becomes an unchecked
     * exception, so construction of this controller fails.
     */
    @Inject
    Scannercontroller(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService, ManimaInterfaceService manimaInterfaceService, Maincontroller maincontroller) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.manimaInterfaceService = manimaInterfaceService;
        main = maincontroller;
        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/Scanner.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ignores the old and new values and redraws every visible row, so identify cells re-read the
     * licence flags that control the toggle's enabled state and the menu button's visibility.
     */
    private void onLicenceOptionsChanged(ObservableValue<? extends LicenceOptions> observableValue, LicenceOptions newValue, LicenceOptions oldValue) {
        scanner_table.refresh();
    }

    /**
     * Returns a fresh Region on every call, because a node can sit in only one parent. Each spacer
     * grows horizontally, so the two placed around the toggle centre it and push the menu button
     * to the right edge.
     */
    private Node createSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Builds cells for the identify column. Each top-level device row gets a test-mode toggle and
     * a menu button that opens extension connect and disconnect wizards. Handlers look up the
     * row's item when they fire, not when the cell is created, so a reused cell acts on whichever
     * device it currently shows.
     */
    private void addIdentifyToggleToTable(JFXTreeTableColumn<ScannerEntry, Boolean> column) {
        Callback<TreeTableColumn<ScannerEntry, Boolean>, TreeTableCell<ScannerEntry, Boolean>> cellFactory
                = new Callback<TreeTableColumn<ScannerEntry, Boolean>, TreeTableCell<ScannerEntry, Boolean>>() {
            @Override
            public TreeTableCell<ScannerEntry, Boolean> call(final TreeTableColumn<ScannerEntry, Boolean> param) {
                return new TreeTableCell<ScannerEntry, Boolean>() {
                    private final HBox hBox = new HBox();
                    private final JFXToggleButton toggleButton = new JFXToggleButton();
                    private final Image icon = new Image("images/dots-vertical.png");
                    private final JFXButton btn = new JFXButton("", new ImageView(icon));

                    {
                        // Writes the toggle state straight into the device's enable-test setting.
                        // The cell's shown value then comes back through testEnabledObsProperty.
                        toggleButton.setOnAction((ActionEvent event) -> {
                            Configuration data = getTreeTableRow().getItem().manimaInterface.get().getSettings();
                            data.manimaInterface.setEnableTest(toggleButton.isSelected());
                        });
                        btn.setMaxHeight(5.0);
                        btn.setPadding(new Insets(0));
                        btn.setOnAction((ActionEvent event) -> {
                            Configuration data = getTreeTableRow().getItem().manimaInterface.get().getSettings();
                            JFXPopup popup = new JFXPopup();
                            JFXButton connectbutton = new JFXButton("Connect Extension");
                            connectbutton.setMaxWidth(Double.MAX_VALUE);
                            connectbutton.setOnAction(connectEvent -> {
                                // Candidate extensions are interfaces flagged as extensions whose
                                // MAC is not yet in this device's extension list. For example, if
                                // the device already lists A, and the service knows extension
                                // devices A and B plus an ordinary device C, only B is offered.
                                // The stream is lazy and is consumed by the forEach below.
                                Stream<ManimaInterface> availableExtensions = manimaInterfaceService.manimaInterfaces.values().stream().filter(manimaInterface -> manimaInterface.getSettings().getIsExtension()
                                        && data.manimaInterface.extensions.filtered(extension -> extension.MacAddress.equals(manimaInterface.getSettings().macAddressObsProperty().get())).isEmpty());
                                ObservableList<ManimaExtension> extensions = FXCollections.observableArrayList();
                                availableExtensions.forEach(manimaInterface -> {
                                    // Each candidate is wrapped in a new ManimaExtension carrying
                                    // its MAC, and is linked back to its interface before it is
                                    // handed to the wizard.
                                    ManimaExtension extension = new ManimaExtension(manimaInterface.getSettings().macAddressObsProperty().get(), null);
                                    extension.manimaInterface = manimaInterface;
                                    extensions.add(extension);
                                });

                                // The register wizard receives the root node to host the dialog,
                                // the target device and the candidate list. The popup is closed
                                // once the dialog is shown.
                                JFXDialog dialog = new RegisterExtensionWizard(Main.getRootNode(), data.manimaInterface, extensions);
                                dialog.show();
                                popup.hide();
                            });
                            JFXButton disconnectbutton = new JFXButton("Disconnect Extension");
                            disconnectbutton.setMaxWidth(Double.MAX_VALUE);
                            disconnectbutton.setOnAction(disconnectEvent -> {
                                // The deregister wizard is given only the device. It works out
                                // which extensions to remove itself.
                                JFXDialog dialog = new DeRegisterExtensionWizard(Main.getRootNode(), data.manimaInterface);
                                dialog.show();
                                popup.hide();
                            });
                            VBox vBox = new VBox(connectbutton, disconnectbutton);
                            popup.setPopupContent(vBox);
                            // Anchors the popup to the clicked dots button, opening above it and
                            // aligned to its right.
                            popup.show(((Node) event.getSource()), JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT);
                        });
                    }

                    // Empty rows and extension child rows get no graphic, so only top-level
                    // devices offer identify and extension actions. Because cells are reused, the
                    // HBox children are cleared and rebuilt on every call. The menu button shows
                    // only when the licence allows extensions. The toggle is enabled only when the
                    // licence allows test mode, and is disabled when no row item is available. A
                    // null cell value shows as not selected.
                    @Override
                    public void updateItem(final Boolean item, boolean empty) {
                        super.updateItem(item, empty);
                        Configuration data = null;
                        boolean isChild = false;
                        if (empty) {
                            setGraphic(null);
                        } else {
                            if (getTreeTableRow().getItem() != null) {
                                data = getTreeTableRow().getItem().manimaInterface.get().getSettings();
                                isChild = getTreeTableRow().getItem().isChild;
                            }
                            if (isChild) {
                                setGraphic(null);
                            } else {
                                setGraphic(hBox);
                                hBox.setPadding(new Insets(0, 0, 0, 20));
                                hBox.setAlignment(Pos.CENTER_RIGHT);
                                hBox.getChildren().clear();
                                hBox.getChildren().add(createSpacer());
                                hBox.getChildren().add(toggleButton);
                                hBox.getChildren().add(createSpacer());

                                hBox.getChildren().add(btn);
                                btn.setVisible(false);
                                if (getTreeTableRow().getItem() != null) {
                                    assert data != null;
                                    btn.setVisible(data.getLicenceOptions().extensions);
                                    data = getTreeTableRow().getItem().manimaInterface.get().getSettings();
                                }
                                if (data != null) {
                                    toggleButton.setDisable(!data.getLicenceOptions().testmode);
                                } else {
                                    toggleButton.setDisable(true);
                                }
                                if (item == null) {
                                    toggleButton.setSelected(false);
                                } else {
                                    toggleButton.setSelected(item);
                                }
                            }
                        }
                    }
                };
            }
        };

        column.setCellFactory(cellFactory);
    }

    /**
     * Builds cells for the name column. A top-level device shows its name, plus a red play icon
     * while its playing flag is true. An extension child row shows a connect icon followed by the
     * name when that extension device is online. When it is offline it shows only the disconnect
     * icon, and the name is hidden.
     */
    private void addNameToTable(JFXTreeTableColumn<ScannerEntry, String> column) {
        Callback<TreeTableColumn<ScannerEntry, String>, TreeTableCell<ScannerEntry, String>> cellFactory
                = new Callback<TreeTableColumn<ScannerEntry, String>, TreeTableCell<ScannerEntry, String>>() {
            @Override
            public TreeTableCell<ScannerEntry, String> call(final TreeTableColumn<ScannerEntry, String> param) {
                return new TreeTableCell<ScannerEntry, String>() {
                    private final HBox hBox = new HBox();
                    private final Label label = new Label();
                    private ManimaInterface oldInterface = null;
                    // Held in a field so the exact instance added to a device's playing property
                    // can be removed later. On any change it re-runs updateItem with the cell's
                    // current item to redraw the icon.
                    final ChangeListener<Boolean> playerStatusListener = (observableValue, oldValue, newValue) -> playerStatusListener(observableValue, oldValue, newValue);

                    private void playerStatusListener(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                        updateItem(getItem(), emptyProperty().get());
                    }

                    @Override
                    public void updateItem(final String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Detaches from the device this cell showed before, because the reused
                        // cell may now display another row. Without this, changes on the earlier
                        // device would keep redrawing this cell.
                        if (oldInterface != null) {
                            oldInterface.playing.removeListener(playerStatusListener);
                        }
                        if (empty) {
                            setGraphic(null);
                        } else {
                            Configuration data = null;
                            ManimaInterface manimaInterface = null;
                            boolean isChild = false;
                            setGraphic(label);
                            if (getTreeTableRow().getItem() != null) {
                                manimaInterface = getTreeTableRow().getItem().manimaInterface.get();
                                data = manimaInterface.getSettings();
                                isChild = getTreeTableRow().getItem().isChild;
                            }
                            label.setText(item);

                            hBox.setAlignment(Pos.CENTER_LEFT);
                            hBox.getChildren().clear();
                            hBox.setPadding(new Insets(0, 0, 0, 25));
                            hBox.setSpacing(25);
                            if (isChild) {
                                // isChild is only set from a non-null row item above, so data is
                                // non-null here.
                                if (data.manimaInterface.online) {
                                    ImageView icon = new ImageView(new Image("images/lan-connect.png"));
                                    hBox.getChildren().add(icon);
                                    hBox.getChildren().add(label);
                                } else {
                                    ImageView icon = new ImageView(new Image("images/lan-disconnect.png"));
                                    hBox.getChildren().add(icon);
                                }
                            } else {
                                hBox.getChildren().add(label);
                                // Only top-level rows subscribe to playing. Child rows redraw only
                                // when the table or the cell value changes.
                                if (manimaInterface != null) {
                                    oldInterface = manimaInterface;
                                    manimaInterface.playing.addListener(playerStatusListener);
                                    if (manimaInterface.playing.get()) {
                                        ImageView icon = new ImageView(new Image("images/icons8-play-32_red.png"));
                                        hBox.getChildren().add(icon);
                                    }
                                }
                            }
                            // Replaces the plain label set earlier with the assembled box of icons
                            // and label.
                            setGraphic(hBox);
                        }
                    }
                };
            }
        };
        column.setCellFactory(cellFactory);
    }

    private void addIpAddressToTable(JFXTreeTableColumn<ScannerEntry, String> column) {
        Callback<TreeTableColumn<ScannerEntry, String>, TreeTableCell<ScannerEntry, String>> cellFactory
                = new Callback<TreeTableColumn<ScannerEntry, String>, TreeTableCell<ScannerEntry, String>>() {
            @Override
            public TreeTableCell<ScannerEntry, String> call(final TreeTableColumn<ScannerEntry, String> param) {
                return new TreeTableCell<ScannerEntry, String>() {
                    private final Label label = new Label();
                    private ManimaInterface oldInterface = null;
                    // Kept as a field so the listener added to isReachable can be removed again
                    // when the cell is rebound.
                    final ChangeListener<Boolean> reachableStatusListenerListener = (observableValue, oldValue, newValue) -> reachableStatusListener(observableValue, oldValue, newValue);

                    private void reachableStatusListener(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                        updateItem(getItem(), emptyProperty().get());
                    }

                    @Override
                    public void updateItem(final String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (oldInterface != null) {
                            oldInterface.isReachable.removeListener(reachableStatusListenerListener);
                        }
                        if (empty) {
                            setGraphic(null);
                        } else {
                            setGraphic(label);
                            if (getTreeTableRow().getItem() != null) {
                                ManimaInterface manimaInterface = getTreeTableRow().getItem().manimaInterface.get();
                                // Writes every redraw of this cell to standard output, with the
                                // cell value and the device MAC.
                                System.out.println("Updateitem: " + item + " interface = " + manimaInterface.getSettings().macAddressObsProperty().getValue());

                                oldInterface = manimaInterface;
                                manimaInterface.isReachable.addListener(reachableStatusListenerListener);
                                // The tooltip and style are reset on every update, so a reused
                                // cell does not keep the warning from a previous device.
                                label.setTooltip(null);
                                if (!manimaInterface.isReachable.get()) {
                                    label.setStyle("-fx-text-fill: #FF0000;");
                                } else {
                                    if (item != null && item.startsWith("169.254")) {
                                        label.setStyle("-fx-text-fill: #FF0000;");
                                        label.setTooltip(new Tooltip("This IP is within AutoIP range, please provide DHCP server or setup a Static IP."));
                                    } else {
                                        label.setStyle("");
                                    }
                                }
                                label.setText(item);
                            }
                        }
                    }
                };
            }
        };
        column.setCellFactory(cellFactory);
    }


    /**
     * Name under which this page is presented by the base controller.
     */
    @Override
    String getPageName() {
        return "Scanner";
    }

    /**
     * The page is available whatever licence options the device has.
     */
    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return true;
    }

    /**
     * Intentionally does nothing: this page lists all devices and does not depend on which one is
     * selected.
     */
    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {
    }

    /**
     * Builds cells for the software version column. A top-level device shows its version, plus a
     * red processor icon when a firmware update is available and a red warning icon when this tool
     * is not compatible with the device software. If both flags are set, both icons appear. The
     * incompatibility tooltip, installed last, replaces the update tooltip on the box.
     */
    private void addSoftwareVersionToTable(JFXTreeTableColumn<ScannerEntry, String> column) {
        Callback<TreeTableColumn<ScannerEntry, String>, TreeTableCell<ScannerEntry, String>> cellFactory
                = new Callback<TreeTableColumn<ScannerEntry, String>, TreeTableCell<ScannerEntry, String>>() {
            @Override
            public TreeTableCell<ScannerEntry, String> call(final TreeTableColumn<ScannerEntry, String> param) {
                return new TreeTableCell<ScannerEntry, String>() {
                    private final HBox hBox = new HBox();
                    private final Label label = new Label();
                    private ManimaInterface oldInterface = null;
                    // One listener instance serves both observed flags, so either change triggers
                    // a full redraw of the cell.
                    final ChangeListener<Boolean> updateStatusListener = (observableValue, oldValue, newValue) -> updateStatusListener(observableValue, oldValue, newValue);

                    private void updateStatusListener(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
                        updateItem(getItem(), emptyProperty().get());
                    }

                    @Override
                    public void updateItem(final String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Both properties are detached from the previously shown device before the
                        // cell is rebound.
                        if (oldInterface != null) {
                            oldInterface.updateAvailable.removeListener(updateStatusListener);
                            oldInterface.guiNotCompatible.removeListener(updateStatusListener);
                        }
                        if (empty) {
                            setGraphic(null);
                        } else {
                            if (getTreeTableRow().getItem() != null) {
                                ManimaInterface manimaInterface = getTreeTableRow().getItem().manimaInterface.get();
                                setGraphic(label);
                                label.setText(item);

                                hBox.setAlignment(Pos.CENTER_LEFT);
                                hBox.getChildren().clear();
                                Tooltip.uninstall(hBox, null);
                                hBox.setPadding(new Insets(0, 0, 0, 25));
                                hBox.setSpacing(25);
                                hBox.getChildren().add(label);
                                // Child rows get no version flags or listeners; for them this
                                // column's value is already null.
                                if (manimaInterface != null && !getTreeTableRow().getItem().isChild) {
                                    oldInterface = manimaInterface;
                                    manimaInterface.guiNotCompatible.addListener(updateStatusListener);
                                    manimaInterface.updateAvailable.addListener(updateStatusListener);
                                    if (manimaInterface.updateAvailable.get()) {
                                        ImageView icon = new ImageView(new Image("images/icons8-processor-32_red.png"));
                                        Tooltip.install(hBox, new Tooltip("A newer version of the firmware is available. Please update your device."));
                                        hBox.getChildren().add(icon);
                                    }
                                    if (manimaInterface.guiNotCompatible.get()) {
                                        ImageView icon = new ImageView(new Image("images/icons8-exclamation-mark-32_red.png"));
                                        Tooltip.install(hBox, new Tooltip("Your setup tool is not compatible with the embedded software. Please update the setuptool."));
                                        hBox.getChildren().add(icon);
                                    }
                                }
                                setGraphic(hBox);
                            }
                        }
                    }
                };
            }
        };
        column.setCellFactory(cellFactory);
    }

    /**
     * Called by FXMLLoader during construction. It registers the tab with the main controller,
     * then creates six columns and binds each one to observable settings of the row's device. It
     * builds the tree from templist and adds the row styling and the selection handling. Next it
     * installs the custom cell factories. Last, it subscribes to the service's device map so that
     * rows and the count label follow discovery.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        main.configureTab(tab, "images/icons8_Home_32px_3.png", false, true, this, 1000, false);

        // Constrained resizing spreads the table width across the columns, so the preferred widths
        // below are starting proportions.
        scanner_table.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
        final JFXTreeTableColumn<ScannerEntry, String> nameColumn = new JFXTreeTableColumn<>("Device name");
        nameColumn.setPrefWidth(180);
        nameColumn.setMinWidth(180);
        final JFXTreeTableColumn<ScannerEntry, String> ipColumn = new JFXTreeTableColumn<>("IP Address");
        ipColumn.setPrefWidth(112);
        final JFXTreeTableColumn<ScannerEntry, String> macColumn = new JFXTreeTableColumn<>("MAC");
        macColumn.setPrefWidth(177);
        final JFXTreeTableColumn<ScannerEntry, String> versionColumn = new JFXTreeTableColumn<>("Version");
        versionColumn.setPrefWidth(180);
        final JFXTreeTableColumn<ScannerEntry, String> swVersionColumn = new JFXTreeTableColumn<>("Software Version");
        swVersionColumn.setPrefWidth(169);
        final JFXTreeTableColumn<ScannerEntry, Boolean> identifyColumn = new JFXTreeTableColumn<>("Identify");
        identifyColumn.setPrefWidth(169);
        scanner_table.getColumns().setAll(nameColumn, ipColumn, macColumn, versionColumn, swVersionColumn,
                identifyColumn);

        // Each factory returns the settings property itself rather than a copy of its value, so a
        // cell updates as soon as that setting changes. An item with no value yields null and an
        // empty cell.
        nameColumn.setCellValueFactory(param -> {
            if (param.getValue().getValue() != null) {
                return param.getValue().getValue().manimaInterface.get().getSettings().nameObsProperty();
            }
            return null;
        });
        // Extension child rows get no IP value. Their address is shown on the extension's own
        // top-level row instead.
        ipColumn.setCellValueFactory(param -> {
            if (param.getValue().getValue() != null) {
                if (param.getValue().getValue().isChild) {
                    return null;
                }
                return param.getValue().getValue().manimaInterface.get().getSettings().ipAddressObsProperty();
            }
            return null;
        });
        macColumn.setCellValueFactory(param -> {
            if (param.getValue().getValue() != null) {
                return param.getValue().getValue().manimaInterface.get().getSettings().macAddressObsProperty();
            }
            return null;
        });
        versionColumn.setCellValueFactory(param -> {
            if (param.getValue().getValue() != null) {
                if (param.getValue().getValue().isChild) {
                    // For an extension child row this column shows the extension's mode instead of
                    // a firmware version.
                    return param.getValue().getValue().extension.get().modeObsProperty();
                }
                return param.getValue().getValue().manimaInterface.get().getSettings().versionObsProperty();
            }
            return null;
        });
        // Extension child rows get no software version, so the version icons never appear on them.
        swVersionColumn.setCellValueFactory(param -> {
            if (param.getValue().getValue() != null) {
                if (param.getValue().getValue().isChild) {
                    return null;
                }
                return param.getValue().getValue().manimaInterface.get().getSettings().swVersionObsProperty();
            }
            return null;
        });

        identifyColumn.setCellValueFactory(param -> {
            if (param.getValue().getValue() != null) {
                return param.getValue().getValue().manimaInterface.get().getSettings().testEnabledObsProperty();
            }
            return null;
        });

        // RecursiveTreeItem follows both templist and each entry's getChildren list, so rows added
        // to an entry's children appear as nested rows under it. The root is hidden, and devices
        // appear as top-level rows.
        final RecursiveTreeItem<ScannerEntry> root = new RecursiveTreeItem<>(templist, RecursiveTreeObject::getChildren);
        scanner_table.setRoot(root);
        scanner_table.setShowRoot(false);
        scanner_table.setPlaceholder(new Label("No MaNima devices found."));

        // The pseudo class is set true for rows whose parent is not the root, meaning extension
        // child rows, and false otherwise. This lets the stylesheet style nested rows through
        // :extension-node. It is re-evaluated whenever a reused row is bound to another tree item.
        PseudoClass childClass = PseudoClass.getPseudoClass("extension-node");
        scanner_table.setRowFactory(table -> {
            TreeTableRow<ScannerEntry> row = new TreeTableRow<>();
            row.treeItemProperty().addListener((ChangeListener<TreeItem<ScannerEntry>>) (observable, oldValue, newValue) -> {
                boolean topNode = false;
                if (newValue != null) {
                    topNode = newValue.getParent() != root;
                }
                row.pseudoClassStateChanged(childClass, topNode);
            });
            return row;
        });

        // Whole rows are selected, not single cells. The selected-cells list then holds one
        // position per selected row.
        scanner_table.getSelectionModel().setCellSelectionEnabled(false);
        ObservableList<TreeTablePosition<ScannerEntry, ?>> selectedCells = scanner_table.getSelectionModel().getSelectedCells();
        // Only the first change in the batch is examined. When the main controller allows a device
        // change, the selected row's device is looked up by MAC and pushed to the
        // selected-interface service. When a change is not allowed, the row of the device already
        // selected is re-selected, which undoes the user's click.
        selectedCells.addListener((ListChangeListener<TreeTablePosition<ScannerEntry, ?>>) c -> {
            c.next();
            if (main.canChangeDevice()) {
                ObservableList<? extends TreeTablePosition<ScannerEntry, ?>> selectedCell = c.getList();
                if (!selectedCell.isEmpty()) {
                    // A selected child row also selects the top-level row with the same MAC address
                    if (selectedCell.get(c.getFrom()).getTreeItem().getValue().isChild) {
                        ManimaInterface selectedInterface = selectedCell.get(c.getFrom()).getTreeItem().getValue().manimaInterface.get();
                        FilteredList<ScannerEntry> filtered = templist.filtered(scannerEntry -> scannerEntry.manimaInterface.get().getSettings().macAddressObsProperty().get().equals(selectedInterface.getSettings().macAddressObsProperty().get()));
                        if (!filtered.isEmpty()) {
                            scanner_table.getSelectionModel().select(root.getTreeItem(filtered.get(0)));
                        }
                    }
                    // The service is given the interface registered under the row's MAC, not the
                    // row's own interface object.
                    Configuration config = selectedCell.get(c.getFrom()).getTreeItem().getValue().manimaInterface.get().getSettings();
                    selectedInterfaceService.setSelectedInterfaceObserver(manimaInterfaceService.getManimaInterface(config.macAddressObsProperty().get()));
                }
            } else {
                // Looks up the top-level entry with the current device's MAC and selects it again.
                // Nothing happens if no device is selected or none matches.
                if (selectedInterfaceService.getSelectedInterface() != null) {
                    FilteredList<ScannerEntry> filtered = templist.filtered(scannerEntry -> scannerEntry.manimaInterface.get().getSettings().macAddressObsProperty().get().equals(selectedInterfaceService.getSelectedInterface().getSettings().macAddressObsProperty().get()));
                    if (!filtered.isEmpty()) {
                        scanner_table.getSelectionModel().select(root.getTreeItem(filtered.get(0)));
                    }
                }
            }
        });

        // Custom cell factories are installed after the value factories. The MAC and version
        // columns keep the default text cells.
        addSoftwareVersionToTable(swVersionColumn);
        addIdentifyToggleToTable(identifyColumn);
        addNameToTable(nameColumn);
        addIpAddressToTable(ipColumn);

        // When a device is added, its licence options are watched, a top-level entry is created,
        // and its extension list is observed. Any change to that list rebuilds the entry's
        // children from scratch. For a removed device, the licence listener is detached. The
        // selection clear and the row removal run later on the JavaFX thread, in the order they
        // were queued.
        manimaInterfaceService.getList().addListener((MapChangeListener<String, ManimaInterface>) change -> {
            if (change.wasAdded()) {
                ManimaInterface manima = change.getValueAdded();
                if (manima != null) {
                    manima.getSettings().getLicenceOptionsObs().addListener(licenceoptionsChangeListener);
                    if (manima.getSettings() != null) {
                        ScannerEntry scannerEntry = new ScannerEntry(manima);
                        templist.add(scannerEntry);
                        manima.extensions.addListener((ListChangeListener<ManimaExtension>) c -> {
                            // Children are cleared first, so repeated list changes never leave
                            // duplicate child rows. Extensions without a linked interface are
                            // skipped and produce no child row.
                            scannerEntry.getChildren().clear();
                            manima.extensions.forEach(manimaExtension -> {
                                System.out.println("Extension: " + manimaExtension.MacAddress + " for " + manima.getSettings().macAddressObsProperty().getValue());
                                if (manimaExtension.manimaInterface != null) {
                                    System.out.println("Should add " + manimaExtension.MacAddress + " to parent " + manima.getSettings().macAddressObsProperty().getValue());
                                    ScannerEntry originalParent = null;
                                    // Scans the whole list for the entry that holds this same
                                    // interface object. If several match, the last one wins, and
                                    // with no match no child is added.
                                    for (ScannerEntry entry : templist) {
                                        if (entry.manimaInterface.getValue() == manima) {
                                            originalParent = entry;
                                        }
                                    }

                                    ScannerEntry newChild = new ScannerEntry(manimaExtension.manimaInterface);
                                    if (originalParent != null) {
                                        // The parent also records the extension, so after the loop
                                        // it refers to the last linked extension processed.
                                        originalParent.extension = new SimpleObjectProperty<>(manimaExtension);
                                        newChild.isChild = true;
                                        newChild.extension = new SimpleObjectProperty<>(manimaExtension);
                                        originalParent.getChildren().add(newChild);
                                    }
                                }
                            });
                        });
                    }
                }
            } else {
                ManimaInterface manima = change.getValueRemoved();
                manima.getSettings().getLicenceOptionsObs().removeListener(licenceoptionsChangeListener);
                Platform.runLater(() -> {
                    // The selection is cleared only when the removed device is the one currently
                    // selected, and the service is set to no device.
                    if (selectedInterfaceService.getSelectedInterface() != null && selectedInterfaceService.getSelectedInterface().equals(manima)) {
                        scanner_table.getSelectionModel().clearSelection();
                        selectedInterfaceService.setSelectedInterfaceObserver(null);
                    }
                });
                // Rows are removed by matching IP, not by object or MAC, so any entry sharing the
                // removed device's IP is removed too.
                Platform.runLater(() -> templist.removeIf(n -> n.manimaInterface.get().getIp().equals(manima.getIp())));
            }
            // Recounts from the service map after every change. Exactly one device gives "1 device
            // discovered", and any other count, including zero, uses the plural, for example "0
            // devices discovered".
            Platform.runLater(() -> {
                if (manimaInterfaceService.manimaInterfaces.size() == 1) {
                    deviceCountLabel.setText(manimaInterfaceService.manimaInterfaces.size() + " device discovered");
                } else {
                    deviceCountLabel.setText(manimaInterfaceService.manimaInterfaces.size() + " devices discovered");
                }
            });
        });
    }

    /**
     * Row model for the tree. A top-level entry wraps a discovered device. A child entry wraps an
     * extension's own interface, has isChild set and carries its extension. extension stays null
     * on a top-level entry until one of its extensions is linked, and the version column reads it
     * only for child rows.
     */
    static class ScannerEntry extends RecursiveTreeObject<ScannerEntry> {
        SimpleObjectProperty<ManimaInterface> manimaInterface;
        boolean isChild = false;
        SimpleObjectProperty<ManimaExtension> extension;

        public ScannerEntry(ManimaInterface manimaInterface) {
            this.manimaInterface = new SimpleObjectProperty<>(manimaInterface);
        }
    }
}
