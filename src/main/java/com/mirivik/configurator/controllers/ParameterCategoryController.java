/*
 * Shows one parameter tab of the selected device as a page holding an inner tab pane, with one tab
 * per parameter category and one ParameterTabController behind each tab. When the page is
 * activated it asks the selected device for the categories of this tab and watches the device's
 * category list. Each change of that list tears down every inner controller and tab and rebuilds
 * them from the whole list. Selecting an inner tab activates its controller and deactivates the
 * previous one. Deactivation, or a device change, detaches the list listener again.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaParameterCategory;
import com.mirivik.configurator.manima.ManimaParameterTab;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class ParameterCategoryController extends TabPageController {
    /**
     * Tab description from the factory; its Name labels the outer tab and is passed when
     * categories are requested.
     */
    ManimaParameterTab parameterTab;

    Tab tab;

    /**
     * Held in a field so the same listener object can be removed again; a fresh method reference
     * would not match the one that was added.
     */
    ListChangeListener<ManimaParameterCategory> categoryListListener = this::onCategoriesChanged;

    @FXML
    private TabPane tabPane;

    /**
     * Controllers of the inner tabs, in the order their tabs were added; cleared whenever the
     * inner tabs are cleared.
     */
    private ObservableList<ParameterTabController> controllerList = FXCollections.observableArrayList();
    /**
     * Last controller activated by inner tab selection; it is not reset when controllerList is
     * cleared.
     */
    ParameterTabController selectedController;

    /**
     * True from pageActivated until pageDeactivated.
     */
    boolean currentlySelectedTab = false;

    @Inject
    ParameterCategoryController(@Assisted ManimaParameterTab parameterTab, SelectedInterfaceService selectedInterfaceService) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.parameterTab = parameterTab;

        // Loading with this object as controller injects tabPane and runs initialize before the
        // constructor returns; the tab is created before load so it already exists then.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/ParameterCategory.fxml"));
        fxmlLoader.setController(this);

        try {
            this.tab = new Tab();
            Node root = fxmlLoader.load();
            tab.setContent(root);
            tab.setText(parameterTab.Name);
        } catch (IOException e) {
            // A missing or broken FXML file makes construction fail outright.
            throw new RuntimeException(e);
        }
    }

    @Override
    void pageActivated() {
        super.pageActivated();

        currentlySelectedTab = true;

        // Controllers left from an earlier activation are deactivated and dropped before anything
        // is rebuilt.
        if (selectedController != null)
            selectedController.pageDeactivated();

        controllerList.forEach((c) -> c.pageDeactivated());
        controllerList.clear();
        // Controllers are cleared before the tabs, so the selection change caused by clearing the
        // tabs finds no controller to activate.
        tabPane.getTabs().clear();

        if (selectedInterfaceService.getSelectedInterface() != null) {
            // The categories are requested before the listener is attached; inner tabs are built
            // only when the device's category list changes afterwards.
            selectedInterfaceService.getSelectedInterface().getParameterCategories(parameterTab.Name);
            selectedInterfaceService.getSelectedInterface().parametercategories.addListener(categoryListListener);
        }
    }

    @Override
    void pageDeactivated() {
        super.pageDeactivated();

        currentlySelectedTab = false;
        // Inner controllers are dropped here too, so a later activation starts from an empty pane.
        controllerList.forEach((c) -> c.pageDeactivated());
        controllerList.clear();
        tabPane.getTabs().clear();

        // Without a selected device nothing was attached, so there is nothing to remove.
        if (selectedInterfaceService.getSelectedInterface() != null)
            selectedInterfaceService.getSelectedInterface().parametercategories.removeListener(categoryListListener);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        tabPane.setTabMinHeight(50);
        tabPane.setTabMaxHeight(50);
        // On changed selection, de/activate appropriate controller
        tabPane.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> controllerList.forEach(c -> {
                    // Checked for every controller on each selection change; equals against a null
                    // old or new value is false, so the first selection only activates and the
                    // final removal only deactivates.
                    if (c.getTab().equals(oldValue)) c.pageDeactivated();
                    if (c.getTab().equals(newValue)) { selectedController = c; c.pageActivated(); }
                })
        );
    }

    @Override
    void showPage() {

    }

    @Override
    void hidePage(String licenceStr) {

    }

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabIsCurrentlyEnabled) {
        // Only detaches from the old device, on the JavaFX thread; the new device's list is
        // watched once pageActivated runs again.
        Platform.runLater(() -> {
            if (oldInterface != null)
                oldInterface.parametercategories.removeListener(categoryListListener);
        });
    }

    private void onCategoriesChanged(ListChangeListener.Change<? extends ManimaParameterCategory> c) {
        // Posted to the JavaFX application thread; the change details are ignored and the whole
        // list, as read when the posted code runs, is rebuilt. For example a list of three
        // categories ends with three controllers and three tabs in list order.
        Platform.runLater(() -> {
            controllerList.forEach((t) -> t.pageDeactivated());
            controllerList.clear();
            tabPane.getTabs().clear();

            c.getList().forEach(this::createNewParameterTab);
        });
    }

    @Override
    Tab getTab() {
        return tab;
    }

    @Override
    String getPageName() {
        return parameterTab.Name;
    }

    public ManimaParameterTab getParameterTab() {
        return parameterTab;
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        // The page is offered only when the licence's parameters flag is set.
        return options.parameters;
    }

    private void createNewParameterTab(ManimaParameterCategory category) {
        // The factory comes from the application-wide injector on each call, and every category
        // gets its own new controller.
        ParameterTabControllerFactory factory = Main.getInjectorStatic().getInstance(ParameterTabControllerFactory.class);
        ParameterTabController controller = factory.create(category);
        Tab tab = controller.getTab();
        tab.setText(category.Name);
        tab.setStyle("fx-background-color: #041A54; -fx-cursor: hand;");

        // The controller is listed before its tab is added, so if the pane selects this tab the
        // selection listener can already find and activate it.
        controllerList.add(controller);
        tabPane.getTabs().add(tab);
    }
}
