/*
 * Controller of the About tab. The constructor loads About.fxml with itself as controller, which
 * makes the loader call initialize, and initialize registers the tab and fills the version label.
 * The page is open under any licence, stays active when the device can't be reached, and ignores
 * device changes.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.ManimaVersionService;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;

public class AboutController extends TabPageController {
    @FXML Label versionLabel;
    private final ManimaVersionService manimaVersionService;

    @Inject
    AboutController(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService, ManimaVersionService manimaVersionService, Maincontroller maincontroller) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.manimaVersionService = manimaVersionService;
        this.main = maincontroller;

        // The fields are assigned before load because load calls initialize, which uses main and
        // manimaVersionService.
        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/About.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        main.configureTab(tab, "images/Manima_con.png", false, true, this, 100, false);
        // The Implementation-Version of the jar manifest, null when the classes don't come from a
        // jar that declares one; guiVersion 2.1 with build 37 gives "Version 2.1 (37)", and
        // without a build just "Version 2.1".
        String buildVersion = getClass().getPackage().getImplementationVersion();
        versionLabel.setText("Version " + manimaVersionService.guiVersion + (buildVersion != null ? " (" + buildVersion + ")" : ""));
    }

    @Override
    String getPageName() {
        return "About";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return true;
    }

    @Override
    boolean pageActiveWhenNotReachable() {
        return true;
    }

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {
    }
}
