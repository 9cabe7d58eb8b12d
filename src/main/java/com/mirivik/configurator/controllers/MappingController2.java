/*
 * Tab page that lists the device's output ports through MappingPortCell cells. On a device change
 * it refills the list with one port per licensed port, fetching or creating each on the interface
 * and recording it in the interface's outputPorts map. The page is named "Mapping" and is licensed
 * by led_output.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.OutputPort;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;

public class MappingController2 extends TabPageController {

    @FXML
    private ListView<OutputPort> outputListView;
    private ObservableList<OutputPort> outputList = FXCollections.observableArrayList();

    @Override
    void pageActivated() {
        super.pageActivated();
    }

    @Override
    void pageDeactivated() {
        super.pageDeactivated();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        outputListView.setItems(outputList);
        outputListView.setCellFactory(listView -> new MappingPortCell(outputListView));
    }

    /**
     * A null new interface leaves the list untouched, and missing licence options leave it empty.
     * With NR_OF_PORTS 4, ports 0 to 3 are listed and mapped under the keys 0 to 3.
     */
    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled)
    {
        if (newInterface != null) {
            outputList.clear();
            if (newInterface.getSettings().getLicenceOptions() != null) {
                int ports = newInterface.getSettings().getLicenceOptions().NR_OF_PORTS;
                for (int i = 0; i < ports; i++) {
                    OutputPort outputPort = newInterface.getOrCreateOutputPort(i);
                    outputList.add(outputPort);
                    //put on map
                    newInterface.outputPorts.put(i, outputPort);
                }
            }
        }
    }

    @Override
    Tab getTab() {
        return null;
    }

    @Override
    String getPageName() {
        return "Mapping";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return options.led_output;
    }
}
