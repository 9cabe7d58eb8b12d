/*
 * Lists the LED output ports of the selected interface, each drawn by a MappingPortCell. After
 * Mapping.fxml is loaded, initialize binds the list view to outputList. On a device change that
 * list is rebuilt with one port for each port the licence allows. The page is licensed by the
 * led_output option, and hidePage disables its tab and shows the reason as a tooltip.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.OutputPort;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.Tooltip;

public class LedOutputUniversesTabController extends TabPageController {

    //region ui controls
    @FXML
    private Tab tab;

    @FXML
    private ListView<OutputPort> outputListView;

    //endregion

    //region private fields


    private ObservableList<OutputPort> outputList = FXCollections.observableArrayList();


    //endregion

    //region constructors and initialization
    @Inject
    public LedOutputUniversesTabController(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService) {

        // Set before the FXML load, because loading runs initialize.
        this.selectedInterfaceService = selectedInterfaceService;
        //startup
        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/Mapping.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    void showPage() {
        // Enables the tab and clears any tooltip left by hidePage.
        getTab().setDisable(false);
        getTab().setTooltip(null);
    }

    @Override
    void hidePage(String message) {
        // The tab is disabled and the message explains why in its tooltip.
        getTab().setDisable(true);
        Tooltip tooltip = new Tooltip(message);
        getTab().setTooltip(tooltip);
    }

    @Override
    void enablePage() {

    }

    @Override
    void disablePage(String message) {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        //outputListView init
        outputListView.setItems(outputList);
        // Each cell gets the list view passed in.
        outputListView.setCellFactory(listView -> new MappingPortCell(outputListView));


    }

    //endregion

    //region event handlers
    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {

        // Reads the selected interface rather than newInterface. When none is selected the list is
        // left unchanged.
        if (selectedInterfaceService.getSelectedInterface() != null) {

            // Cleared first, so switching devices never leaves ports from the earlier device or
            // duplicates them.
            outputList.clear();

            if (selectedInterfaceService.getSelectedInterface().getSettings().getLicenceOptions() != null) {
                // NR_OF_PORTS sets the count. For example, 4 gives ports 0 to 3.
                int ports = selectedInterfaceService.getSelectedInterface().getSettings().getLicenceOptions().NR_OF_PORTS;

                for (int i = 0; i < ports; i++) {

                    // Each port is added to the list and written back into outputPorts under the
                    // same index, so the list and the map hold the same objects.
                    OutputPort outputPort = selectedInterfaceService.getSelectedInterface().getOrCreateOutputPort(i);
                    outputList.add(outputPort);
                    selectedInterfaceService.getSelectedInterface().outputPorts.put(i, outputPort);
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
        return "Mapping";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        // This page is available only when the licence has the led_output option.
        return options.led_output;
    }



    //endregion
}
