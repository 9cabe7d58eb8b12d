/*
 * Tab page hosting the analog and digital input sub-controllers injected from Inputs.fxml, and
 * passing page activation and deactivation on to both, digital first.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

public class InputController extends TabPageController {

    @FXML
    private AnalogInputController analogInputController;
    @FXML
    private DigitalInputController digitalInputController;

    @Inject
    InputController(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService, Maincontroller maincontroller) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.main = maincontroller;
        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/Inputs.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        main.configureTab(tab, "images/icons8_Data_Transfer_32px.png", false, false, this, 700, false);
    }

    @Override
    String getPageName() {
        return "Inputs";
    }

    @Override
    void pageActivated() {
        digitalInputController.pageActivated();
        analogInputController.pageActivated();
    }

    @Override
    void pageDeactivated() {
        digitalInputController.pageDeactivated();
        analogInputController.pageDeactivated();
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        // The page is licensed when either analog or digital inputs are licensed.
        return options.analogInputs || options.digitalInputs;
    }

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {

    }


}
