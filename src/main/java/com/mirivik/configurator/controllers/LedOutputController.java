/*
 * Builds the LED output page, a tab that holds its own inner TabPane with two child pages and
 * passes page life-cycle and device events on to them. The constructor loads LedOutput.fxml with
 * this object as controller, and the load runs initialize. initialize configures the outer tab,
 * gets the child controllers from the injector and adds them in order. controllerList holds the
 * children, and activation, deactivation and device changes go to each entry in list order.
 * Switching inner tabs deactivates the child that was left and activates the one now shown. The
 * page counts as licensed when any child is.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class LedOutputController extends TabPageController {

    //region ui controls
    @FXML
    private TabPane tabPane;
    //endregion

    //region private fields
    private ObservableList<TabPageController> controllerList = FXCollections.observableArrayList();

    //endregion

    //region constructors and initialization
    @Inject
    LedOutputController(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService, Maincontroller main) {


        // Both fields must be set before the FXML load below, because loading runs initialize,
        // which already uses main.
        this.selectedInterfaceService = selectedInterfaceService;
        this.main = main;


        //startup
        try {
            // An IOException from loading is rethrown unchecked, so a broken FXML resource makes
            // construction fail.
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/LedOutput.fxml"));
            fxmlLoader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }

    @Override
    void pageActivated() {
        // Every child is activated, not only the one whose inner tab is currently selected.
        super.pageActivated();
        controllerList.forEach(TabPageController::pageActivated);
    }

    @Override
    void pageDeactivated() {
        super.pageDeactivated();
        // Mirrors pageActivated: every child is deactivated after this page.
        controllerList.forEach(TabPageController::pageDeactivated);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        //main init
        main.configureTab(tab, "images/icons8_Heat_Map_32px.png", false, false, this, 800,false);
        // Minimum and maximum are both 50, so the inner tab headers have a fixed height.
        tabPane.setTabMinHeight(50);
        tabPane.setTabMaxHeight(50);
        tabPane.setCursor(Cursor.HAND);

        // Each child is matched by its own Tab. The child whose tab was left gets pageDeactivated
        // and the child whose tab is now shown gets pageActivated.
        tabPane.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {

            controllerList.forEach(controller -> {
                if (controller.getTab().equals(oldValue)) {
                    controller.pageDeactivated();
                }
                if (controller.getTab().equals(newValue)) {
                    controller.pageActivated();
                }
            });

        });


        //init tabs

        LedOutputUniversesTabController ledOutputUniversesTabController = Main.getInjectorStatic().getInstance(LedOutputUniversesTabController.class);
        LedOutputSegmentsTabController ledOutputSegmentsTabController = Main.getInjectorStatic().getInstance(LedOutputSegmentsTabController.class);


        // The order of these calls fixes the tab indices: universe mapping is index 0 and segments
        // is index 1, which deviceChanged relies on.
        createNewTab("Universe mapping", ledOutputUniversesTabController, 101);
        createNewTab("Segments", ledOutputSegmentsTabController, 201);


    }


    //endregion

    //region event handlers

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {

        if (selectedInterfaceService.getSelectedInterface() != null) {
            // When the interface lacks the segments licence while the segments tab (index 1) is
            // showing, the selection falls back to the first tab.
            if (!selectedInterfaceService.getSelectedInterface().getSettings().getLicenceOptions().segments && tabPane.getSelectionModel().selectedIndexProperty().get() == 1)
                //reset the selected tab
                tabPane.getSelectionModel().select(0);
        }
        controllerList.forEach(tabPageController ->
        {
            // With no new interface every child gets tabEnabled false. Otherwise each child's own
            // licence check on the new settings decides.
            if (newInterface == null)
                tabPageController.deviceChanged(oldInterface, null, false);
            else
                tabPageController.deviceChanged(oldInterface, newInterface, tabPageController.getLicenceForPage(newInterface.getSettings().getLicenceOptions()));
        });
    }

    //endregion

    //region tab settings

    @Override
    String getPageName() {
        return "Led output";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {

        for (TabPageController tabPageController : controllerList) {
            // Returns true at the first licensed child. An empty list gives false.
            if (tabPageController.getLicenceForPage(options))
                return true;
        }

        return false;
    }

    //endregion

    private void createNewTab(String title, TabPageController controller, int priority) {
        // The tab comes from the child's own FXML. Its priority (101 or 201 here) is stored on the
        // child, and userData links the Tab back to its controller.
        Tab tab = controller.getTab();
        controller.priority = priority;
        //binding controller to the Tab
        tab.setUserData(controller);

        tab.setText(title);
        tab.setStyle("fx-background-color: #041A54;");
        // The controller is listed before its tab joins the pane, so if adding the tab changes the
        // selection, the listener in initialize already finds it.
        controllerList.add(controller);
        tabPane.getTabs().add(tab);
    }
}
