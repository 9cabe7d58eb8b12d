/*
 * Shows the current device's extensions in a three-column table and passes the selected row on to
 * an ExtensionController. initialize binds the columns to each extension's observable properties,
 * installs the name cell and adds the selection listener. deviceChanged swaps the table's items
 * when the device changes. setExtensionController must be called before a row is selected, since
 * the listener forwards every selection to that controller.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.manima.ManimaInterface;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class ExtensionListController extends PageController {
    @FXML
    private TableView<ManimaExtension> extension_table;
    @FXML
    private TableColumn<ManimaExtension, String> group_column_mac;
    @FXML
    private TableColumn<ManimaExtension, String> group_column_name;
    @FXML
    private TableColumn<ManimaExtension, String> group_column_mode;
    ExtensionController extensionController;

    public void setExtensionController(ExtensionController extensionController) {
        this.extensionController = extensionController;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        // PropertyValueFactory looks up the named property on each ManimaExtension, so rows follow
        // later changes to name, MAC address and mode.
        group_column_name.setCellValueFactory(new PropertyValueFactory<>("nameObs"));
        group_column_mac.setCellValueFactory(new PropertyValueFactory<>("macAddressObs"));
        group_column_mode.setCellValueFactory(new PropertyValueFactory<>("modeObs"));
        // Replaces the name column's default text cell with one that adds a connection icon.
        addNameToTable(group_column_name);

        extension_table
                .getSelectionModel()
                .selectedItemProperty()
                .addListener((ChangeListener) (observableValue, oldValue, newValue) -> {
                    // Reads the selection model rather than newValue; when the selection is
                    // cleared, the previously selected extension's trigger list is emptied before
                    // the controller is told there is no selection.
                    if (extension_table.getSelectionModel().getSelectedItem() != null) {
                        ManimaExtension val =
                                extension_table.getSelectionModel().getSelectedItem();
                        extensionController.setSelectedExtension(val);
                    } else {
                        ((ManimaExtension) oldValue).Extensiontriggers.clear();
                        extensionController.setSelectedExtension(null);
                    }
                });
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return options.extensions;
    }

    /**
     * The show, hide, enable and disable hooks are empty, so those events change nothing on this
     * page.
     */
    @Override
    void showPage() {}

    @Override
    void hidePage(String message) {}

    @Override
    void enablePage() {}

    @Override
    void disablePage(String message) {}

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {
        // Clearing first leaves an empty table when the device goes away; a new device's list is
        // shown directly, so later additions to it appear without further calls.
        if (oldInterface != null) {
            extension_table.setItems(FXCollections.observableArrayList());
        }
        if (newInterface != null) {
            extension_table.setItems(newInterface.extensions);
        }
    }

    private void addNameToTable(TableColumn<ManimaExtension, String> column) {
        column.setCellFactory(tc -> {
            return new TableCell<ManimaExtension, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    // A new box and label are built on every update because cells are reused for
                    // different rows.
                    HBox hBox = new HBox();
                    Label label = new Label();
                    super.updateItem(item, empty);

                    // If the entry is not empty set it in the column
                    // (Necessary for the initial empty column creation)
                    if (!empty && item != null) {
                        // The row's extension is looked up by cell index to read its interface's
                        // online flag.
                        ManimaExtension extension = extension_table.getItems().get(getIndex());
                        label.setText(item);
                        hBox.setAlignment(Pos.CENTER_LEFT);
                        hBox.getChildren().clear();
                        hBox.setPadding(new Insets(0, 0, 0, 25));
                        hBox.setSpacing(25);

                        // Online extensions show the connect icon followed by the name; offline
                        // ones show only the disconnect icon, without the label.
                        if (extension.manimaInterface.online) {
                            ImageView icon = new ImageView(new Image("images/lan-connect.png"));
                            hBox.getChildren().add(icon);
                            hBox.getChildren().add(label);
                        } else {
                            ImageView icon = new ImageView(new Image("images/lan-disconnect.png"));
                            hBox.getChildren().add(icon);
                        }
                        setGraphic(hBox);
                    }
                    // Otherwise set the column as empty
                    else {
                        // Reused cells that become empty must drop their old text and graphic, or
                        // they would keep showing a previous row.
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
        });
    }
}
