/*
 * Extensions tab page that links a nested extension list controller and a nested trigger input
 * controller. After loading, the list gets a back-reference to this page, and a chosen extension
 * is stored here and passed on to the trigger input controller. Page activation and deactivation
 * are forwarded to the list; a device change does nothing at this level.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

public class ExtensionController extends TabPageController {

    /**
     * Injected by the loader from the included views, so both stay null until load returns.
     */
    @FXML private ExtensionListController extensionListController;
    @FXML private ExtensionTriggerInputController extensionTriggerInputController;

    ManimaExtension selectedExtension;

    /**
     * Keeps this page and the trigger input controller on the same extension.
     */
    public void setSelectedExtension(ManimaExtension selectedExtension) {
        this.selectedExtension = selectedExtension;
        extensionTriggerInputController.setSelectedExtension(selectedExtension);
    }

    @Inject
    ExtensionController(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService, Maincontroller maincontroller) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.main = maincontroller;

        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/Extensions.fxml"));
            fxmlLoader.load();
            // Done right after load, the first point at which the nested list controller exists.
            extensionListController.setExtensionController(this);
        } catch (IOException exception) {
            // A load failure leaves the page unusable, so it is rethrown unchecked from the
            // constructor.
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        main.configureTab(tab, "images/lan-connect-white.png", false, false, ExtensionController.this, 350, false);
    }

    @Override
    String getPageName() {
        return "Extensions";
    }

    @Override
    void pageActivated() {
        extensionListController.pageActivated();
    }

    @Override
    void pageDeactivated() {
       extensionListController.pageDeactivated();
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return options.extensions;
    }

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {

    }
}
