/*
 * Drives the DMX tab. The constructor loads the FXML layout with this instance as its controller,
 * and initialize then registers the tab and binds dmxList to the list view. deviceChanged rebuilds
 * dmxList from the interface's dmxNodes, up to the licensed port count. Missing ports are created,
 * cached and requested from the device. pageActivated asks again for settings, triggers and
 * commands for every listed port. pageDeactivated shuts down the executor created on activation.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.mirivik.configurator.manima.DmxPort;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListView;

public class DMXController extends TabPageController {
    @FXML
    private ListView<DmxPort> dmxListView;

    /**
     * Backing list shared with dmxListView, so rebuilding it updates the view.
     */
    private ObservableList<DmxPort> dmxList = FXCollections.observableArrayList();

    ScheduledExecutorService executor;

    @Inject
    DMXController(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService, Maincontroller maincontroller) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.main = maincontroller;
        try {
            // The controller must be set before load, so that load injects the @FXML fields into
            // this instance and then runs initialize.
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/DMX.fxml"));
            fxmlLoader.load();

        } catch (IOException e) {
            // The IOException is rethrown unchecked, so a missing or broken layout makes
            // construction fail.
            throw new RuntimeException(e);
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        main.configureTab(tab, "images/DMX512iconV2.png", false, false, this, 600, false);
        dmxListView.setItems(dmxList);
        dmxListView.setCellFactory(listView -> new DMXPortCell());
    }

    @Override
    String getPageName() {
        return "DMX";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        // The options argument is ignored; the licence comes from the selected interface's
        // settings, and it is false when no interface is selected.
        if (selectedInterfaceService.getSelectedInterface() != null) {
            return selectedInterfaceService.getSelectedInterface().getSettings().getLicenceOptions().dmx;
        } else {
            return false;
        }
    }

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {
        // When the tab is disabled or no licence options are known, the list is left as it was.
        if (tabEnabled && newInterface.getSettings().getLicenceOptions() != null) {
            int dmxCount = newInterface.getSettings().getLicenceOptions().NR_OF_DMX_PORTS;
            dmxList.clear();
            for (int i = 0; i < dmxCount; i++) {
                // dmxNodes is keyed from zero while port ids start at one, so i = 0 creates
                // DmxPort(1).
                DmxPort dmxNode = newInterface.dmxNodes.get(i);
                if (dmxNode == null) {
                    dmxNode = new DmxPort(i+1);
                    // New ports are cached on the interface, so later rebuilds reuse them and do
                    // not request their settings again.
                    newInterface.dmxNodes.put(i, dmxNode);
                    newInterface.getDMXSettings(dmxNode.getId());
                    newInterface.getTriggers();
                    newInterface.getCommands();
                }

              dmxList.add(dmxNode);
            }
        }
    }

    @Override
    void pageActivated() {
        super.pageActivated();
        // A new executor is created on each activation and shut down on deactivation.
        executor = Executors.newSingleThreadScheduledExecutor();

        // Triggers and commands are requested once per port, so two ports give two requests for
        // each.
        dmxList.forEach(node -> {
            if (node != null) {
                if (selectedInterfaceService.getSelectedInterface() != null) {
                    selectedInterfaceService.getSelectedInterface().getDMXSettings(node.getId());
                    selectedInterfaceService.getSelectedInterface().getTriggers();
                    selectedInterfaceService.getSelectedInterface().getCommands();
                }
            }
        });
    }

    @Override
    void pageDeactivated() {
        super.pageDeactivated();
        // The null check covers deactivation without a prior activation, and clearing the field
        // lets the next activation create a fresh executor.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
