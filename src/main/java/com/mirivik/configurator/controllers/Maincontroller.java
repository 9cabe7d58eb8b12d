/*
 * Builds and maintains the main tab pane, and decouples tab visibility changes from the pane
 * through a queue. setTabVisible and configureTab with delayed set append ListChange entries to
 * tabChangeList. A task on a single-thread scheduler posts to the FX thread every 25 ms and
 * applies the head of the queue each time. When the selected device changes, the parameter
 * category tabs are rebuilt from its parametertabs list and kept in sync by a list listener.
 * initialize must run first, because it creates the executor that configureTabPane schedules on.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTabPane;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.DialogState;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaParameterTab;
import com.mirivik.configurator.manima.User;
import com.mirivik.configurator.services.ManimaInterfaceService;
import com.mirivik.configurator.services.SelectedInterfaceService;
import com.mirivik.configurator.services.SelectedTabService;
import com.mirivik.configurator.wizard.dialog.DialogWizard;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Bound as a Guice singleton, so each injector shares one instance, together with its pending tab
 * change queue.
 */
@Singleton
public class Maincontroller implements Initializable {

    @FXML
    JFXTabPane main_tabpane;
    @FXML
    AnchorPane main_pane;
    @FXML
    private Headercontroller headerController;


    /**
     * Used for tab header width and height alike: headers are 120 - 20 = 100 wide and 120 tall,
     * and each tab label is 100 wide to match.
     */
    private static final double tabWidth = 120;
    private static final double tabHeight = 100;
    @Inject
    private ManimaInterfaceService manimaInterfaceService;
    @Inject
    private SelectedInterfaceService selectedInterfaceService;
    @Inject
    private SelectedTabService selectedTabService;
    /**
     * Set to getPageName() of each newly selected tab's controller.
     */
    SimpleStringProperty currentTabTitle = new SimpleStringProperty();
    /**
     * Kept in a field so that the same listener instance can later be removed from the previous
     * interface's parameter tab list.
     */
    private ListChangeListener<? super ManimaParameterTab> parameterTabListener = this::onTabsChanged;
    /**
     * Holds one controller per parameter tab shown; removeParameterTab and removeAllParameterTabs
     * search it to find the Tab to hide.
     */
    private ArrayList<ParameterCategoryController> parameterCategoryControllers = new ArrayList<>();
    /**
     * FIFO of pending add and remove operations, drained one entry per tick by RemoveTask; while
     * it is non-empty, canChangeDevice returns false.
     */
    private ArrayList<ListChange> tabChangeList = new ArrayList<>();
    ScheduledExecutorService executor;
    ScheduledFuture<?> scheduledTask;
    /**
     * Queues a change instead of touching the pane. Showing returns early if any tab already in
     * the pane has the same label text and id, and otherwise queues one add. Hiding first cancels
     * a pending add that compares equal, then queues a removal only if this tab is in the pane.
     */
    public void setTabVisible(Tab tab, boolean visible) {

        if (visible) {//visable is true right now..
            //if the tab with tab.gettext() is already in main_pane.getTabs skip
            for (Tab tab1 : main_tabpane.getTabs()) {
                // Matching by label text and id (the priority string) means a different Tab object
                // for the same page and priority counts as already shown.
                if (((Label) ((BorderPane) tab1.getGraphic()).getBottom()).getText().equals(((Label) ((BorderPane) tab.getGraphic()).getBottom()).getText()) && tab.getId().equals(tab1.getId())) {
                    String tabtext=  ((Label) ((BorderPane) tab1.getGraphic()).getBottom()).getText();
                    return;
                }
            }
            if (!main_tabpane.getTabs().contains(tab)) {
                ListChange listChange = new ListChange(tab, false);
                //check if listChange is already in the list
                if (!tabChangeList.contains(listChange)) {
                    tabChangeList.add(listChange);
                    String tabtext=  ((Label) ((BorderPane) tab.getGraphic()).getBottom()).getText();
                    System.out.println("added tab " + tabtext);
                }
            }
        } else { //visable is false right now..
            //if the tab with tab.gettext() is already in remove from tabChangeList
            tabChangeList.remove(new ListChange(tab, false));
            // A tab whose add was still only queued is not in the pane, so cancelling that add
            // above is enough and no removal is queued.
            if (main_tabpane.getTabs().contains(tab)) {
                tabChangeList.add(new ListChange(tab, true));
                String tabtext=  ((Label) ((BorderPane) tab.getGraphic()).getBottom()).getText();
                System.out.println("removed tab " + tabtext);
            }
        }
    }

    //create tabs
    private void configureTabPane() {


        // Starts from an empty pane; tabs then arrive through configureTab.
        main_tabpane.getTabs().clear();

        Injector injector = Main.getInjectorStatic();

        //start injecting
        Scannercontroller scannercontroller = injector.getInstance(Scannercontroller.class);
        AboutController aboutController = injector.getInstance(AboutController.class);
        Networkcontroller networkcontroller = injector.getInstance(Networkcontroller.class);
        LedOutputController ledOutputController = injector.getInstance(LedOutputController.class);
        InputController inputController = injector.getInstance(InputController.class);
        DMXController dmxController = injector.getInstance(DMXController.class);
        PlayerController2 playerController = injector.getInstance(PlayerController2.class);
        GroupController groupController = injector.getInstance(GroupController.class);
        Updatecontroller updatecontroller = injector.getInstance(Updatecontroller.class);
        SettingsController settingsController = injector.getInstance(SettingsController.class);
        DebugController debugController = injector.getInstance(DebugController.class);
        ExtensionController extensionController = injector.getInstance(ExtensionController.class);

        //styling
        main_tabpane.setStyle("-fx-close-tab-animation: NONE;");
        // Header limits are 100 wide by 120 tall, which fits the rotated BorderPane graphic whose
        // max width is 120.
        main_tabpane.setTabMinWidth(tabWidth - 20);
        main_tabpane.setTabMaxWidth(tabWidth - 20);
        main_tabpane.setTabMinHeight(tabWidth);
        main_tabpane.setTabMaxHeight(tabWidth);
        main_tabpane.setRotateGraphic(true);
        // Every tab in the pane must carry a TabPageController as user data, or this cast fails.
        main_tabpane.getTabs().sort((o1, o2) -> ((TabPageController) o1.getUserData()).comparePriority(((TabPageController) o2.getUserData())));

        main_tabpane.setDisableAnimation(true);

        // applies the queued tab changes one at a time on the FX thread
        class RemoveTask implements Runnable {

            TabPane tabPane;

            RemoveTask(TabPane tabPane) {
                this.tabPane = tabPane;
            }

            @Override
            public void run() {

                // The scheduler thread only posts work; the tab list is changed on the FX thread.
                // One change is applied per tick, so a burst of 8 queued changes takes about 8 ×
                // 25 = 200 ms to finish.
                Platform.runLater(() -> {
                    boolean added = false;

                    if (!tabChangeList.isEmpty()) {
                        ListChange change = tabChangeList.get(0);
                        if (!change.remove) {
                            //add in right location based on tab priority
                            for (int i = 0; i < tabPane.getTabs().size(); i++) {
                                Tab t = tabPane.getTabs().get(i);
                                TabPageController c = (TabPageController) t.getUserData();
                                TabPageController controller = (TabPageController) change.tab.getUserData();
                                if (c.priority < controller.priority)
                                {
                                    tabPane.getTabs().add(i, change.tab);
                                    added = true;
                                    break;
                                }
                            }
                            if (!added) {
                                tabPane.getTabs().add(change.tab);
                            }
                        } else {
                            tabPane.getTabs().remove(change.tab);
                        }
                        // The head entry is dropped only after it has been applied, so
                        // canChangeDevice stays false until the last change has reached the pane.
                        tabChangeList.remove(0);
                    }
                });
            }
        }

        RemoveTask task = new RemoveTask(main_tabpane);
        // Starts immediately and repeats every 25 ms; executor must already exist, which
        // initialize ensures by creating it before this call.
        scheduledTask = executor.scheduleAtFixedRate(task, 0, 25, TimeUnit.MILLISECONDS);

    }

    /**
     * Shows a DialogWizard for the given state over the application's root node.
     */
    public static void showDialog(DialogState dialogState) {
        JFXDialog dialog = new DialogWizard(Main.getRootNode(), dialogState);
        dialog.show();
    }

    /**
     * Stores the controller as user data and the priority as the tab id, then builds a graphic
     * with a 32 px icon above a label. With delayed set, visibility changes go through
     * tabChangeList; otherwise the pane is changed directly, and a direct add lands at the end
     * regardless of priority.
     */
    public void configureTab(Tab tab, String iconPath, boolean disabled, boolean visible, TabPageController controller, int priority, boolean delayed) {

        final double imageWidth = 32;
        final int tabFontSize = 12;
        String title = controller.getPageName();

        tab.setUserData(controller);
        controller.setPriority(priority);
        // For example, priority 40 gives the id "40"; setTabVisible and ListChange.equals compare
        // this string.
        tab.setId(Integer.toString(priority));

        ImageView imageView = new ImageView(new Image(iconPath));
        imageView.setFitHeight(imageWidth);
        imageView.setFitWidth(imageWidth);

        Label label = new Label(title);
        label.setMinWidth(tabWidth - 20);
        label.setMaxWidth(tabWidth - 20);
        label.setPadding(new Insets(1, 0, 0, 0));
        label.setStyle("-fx-text-fill: #FFFFFF; -fx-font-size: " + tabFontSize + "pt; -fx-font-weight: normal;");
        label.setTextAlignment(TextAlignment.CENTER);
        label.setAlignment(Pos.CENTER);

        BorderPane tabPane = new BorderPane();
        // The graphic is turned 90 degrees; the pane also has setRotateGraphic(true).
        tabPane.setRotate(90);
        tabPane.setMaxWidth(tabWidth);
        tabPane.setCenter(imageView);
        tabPane.setBottom(label);

        // The title lives only in the graphic's bottom Label, which is where setTabVisible and
        // ListChange.equals read it, so any tab passed to them must have been configured here.
        tab.setText("");
        tab.setGraphic(tabPane);
        tab.setStyle("fx-background-color: #041A54; -fx-cursor: hand;");


        tab.setDisable(disabled);

        if (visible) {
            if (!main_tabpane.getTabs().contains(tab)) {
                // A delayed add is queued at most once per equal ListChange.
                if (delayed) {
                    ListChange listChange = new ListChange(tab, false);
                    if (!tabChangeList.contains(listChange)) {
                        tabChangeList.add(listChange);
                    }

                } else {
                    main_tabpane.getTabs().add(tab);
                }
            }

        } else {
            if (main_tabpane.getTabs().contains(tab)) {
                if (delayed) {
                    // Any pending add is cancelled before the removal is queued, so the queue
                    // never re-shows a tab that is being hidden.
                    tabChangeList.remove(new ListChange(tab, false));
                    tabChangeList.add(new ListChange(tab, true));
                } else {
                    main_tabpane.getTabs().remove(tab);
                }
            }
        }


        // Clicking the graphic of a disabled tab whose tooltip reads "The device is not reachable"
        // shows an alert; this check reads the tooltip text.
        tabPane.setOnMouseClicked(event -> {
            if (tab.isDisable() && tab.getTooltip().getText().equals("The device is not reachable")) {
                setAlertDialog(tab.getTooltip().getText(), "Make sure the IP address is in the same subnet than the PC.");
            }
        });
    }

    /**
     * Runs on user changes of the selected interface and reads that interface's parameter tabs.
     */
    private void onUserChanged(ObservableValue<? extends User> observable, User oldValue, User newValue) {
        if (selectedInterfaceService.getSelectedInterface() != null) {
            selectedInterfaceService.getSelectedInterface().getParameterTabs();
        }
    }

    /**
     * True only once every queued tab change has been applied to the pane.
     */
    public boolean canChangeDevice() {
        //if the tab change list is empty, return true
        return tabChangeList.isEmpty();
    }

    /**
     * Moves listeners from the old interface to the new one. If the licence allows users and the
     * new interface's current user differs, the user remembered from the old interface is
     * requested again on the new one with its password. Parameter tabs are then rebuilt when the
     * licence allows them.
     */
    private void onManimaInterfaceChanged(ObservableValue<? extends ManimaInterface> ov, ManimaInterface oldInterface, ManimaInterface newInterface) {

        User selectedUser = null;
        if (oldInterface != null && oldInterface.parametertabs != null) {
            oldInterface.parametertabs.removeListener(parameterTabListener);
        }
        //remember the user of the old interface and stop listening to it
        if (oldInterface != null && oldInterface.currentUser != null) {
            selectedUser = oldInterface.currentUser.get();
            oldInterface.currentUser.removeListener(userChangeListener);
        }

        // A previous interface with no replacement is reported as a lost connection; the alert is
        // posted to the FX thread.
        if (oldInterface != null && newInterface == null) {
            Platform.runLater(() -> setAlertDialog(Alert.AlertType.WARNING, "Connection to device lost. Check your network connection."));
        }


        if (newInterface != null) {
            newInterface.currentUser.addListener(userChangeListener);
            if (selectedUser != null && newInterface.getSettings().getLicenceOptions().user && newInterface.currentUser.get() != null && !newInterface.currentUser.get().equals(selectedUser)) {
                newInterface.getUser(selectedUser.password);
            }

            // Removals of the old tabs are queued before the new adds. A page with the same name
            // and priority therefore leaves the pane and returns, because remove and add entries
            // are never equal.
            removeAllParameterTabs();
            if (newInterface.getSettings().getLicenceOptions().parameterTabs) {
                newInterface.parametertabs.forEach(this::addParameterTab);
                // The listener is attached after the initial forEach, so existing tabs are not
                // added twice.
                newInterface.parametertabs.addListener(parameterTabListener);
            }

        } else {
            removeAllParameterTabs();
        }

    }

    /**
     * Within each sub-change, additions are processed before removals; a replacement therefore
     * queues the new tab before hiding the old one.
     */
    private void onTabsChanged(ListChangeListener.Change<? extends ManimaParameterTab> change) {
        while (change.next()) {
            if (change.wasAdded()) {
                change.getAddedSubList().forEach(this::addParameterTab);
            }
            if (change.wasRemoved()) {
                change.getRemoved().forEach(this::removeParameterTab);
            }
        }
    }

    /**
     * Removes through the iterator, so the list can shrink while it is being walked; each tab is
     * queued for hiding, not removed at once.
     */
    private void removeAllParameterTabs() {
        Iterator<ParameterCategoryController> i = parameterCategoryControllers.iterator();

        while (i.hasNext()) {

            ParameterCategoryController controller = i.next();
            setTabVisible(controller.getTab(), false);
            i.remove();
        }
    }

    private void removeParameterTab(ManimaParameterTab o) {
        Iterator<ParameterCategoryController> i = parameterCategoryControllers.iterator();
        while (i.hasNext()) {
            ParameterCategoryController controller = i.next();
            // Matches by reference, so every controller created for this exact ManimaParameterTab
            // is hidden and dropped.
            if (controller.parameterTab == o) {
                setTabVisible(controller.getTab(), false);
                i.remove();
            }
        }
    }

    /**
     * A fresh controller comes from the factory for each parameter tab; it is shown enabled,
     * through the delayed queue, at the tab's own priority and icon.
     */
    private void addParameterTab(ManimaParameterTab o) {
        assert o != null;
        ParameterCategoryControllerFactory factory = Main.getInjectorStatic().getInstance(ParameterCategoryControllerFactory.class);
        ParameterCategoryController controller = factory.create(o);
        parameterCategoryControllers.add(controller);
        configureTab(controller.getTab(), o.Icon, false, true, controller, o.priority, true);
    }

    /**
     * Uses the enum constant name, such as "WARNING", as the dialog heading.
     */
    public static void setAlertDialog(Alert.AlertType type, String message) {
        setAlertDialog(type.name(), message);
    }

    /**
     * Builds a JFXDialog on the root node with a heading, a body and one "Ok" button that closes
     * it.
     */
    static void setAlertDialog(String header, String message) {
        // Create a new alert dialog with the specified header and message

        JFXDialogLayout content = new JFXDialogLayout();

        JFXDialog dialog = new JFXDialog(Main.getRootNode(), content, JFXDialog.DialogTransition.CENTER, false);

        content.setHeading(new Text(header));
        content.setBody(new Text(message));

        JFXButton button = new JFXButton("Ok");
        button.getStyleClass().add("button-background-secondary");

        button.setOnAction(event -> {
            dialog.close();
        });

        content.setActions(button);


        dialog.show();

    }

    static boolean validIP(String ip) {
        try {
            if (ip == null || ip.isEmpty()) {
                return false;
            }

            String[] parts = ip.split("\\.");
            if (parts.length != 4) {
                return false;
            }

            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            }
            // "10.0.0.1." still splits into four parts because split drops trailing empty strings;
            // this check rejects it.
            if (ip.endsWith(".")) {
                return false;
            }

            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {


        // Must be created before configureTabPane, which schedules the queue drain on it.
        executor = Executors.newSingleThreadScheduledExecutor();

        configureTabPane();

        // A change listener fires only on later changes, so an interface already selected at this
        // point is not reported here.
        selectedInterfaceService.getSelectedInterfaceObserver().addListener(manimaInterfaceListener);


        //on click tab event
        main_tabpane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            System.out.println("Tab changed");
            TabPageController controller = null;

            // newTab can be null, for example when the last tab leaves the pane; then no page is
            // activated.
            if (newTab != null) {
                controller = (TabPageController) newTab.getUserData();
                currentTabTitle.set(controller.getPageName());
                // Checks the exact class, so only ParameterCategoryController pages publish their
                // parameter tab; every other page clears the selected tab.
                if (controller.getClass() == ParameterCategoryController.class) {
                    selectedTabService.setSelectedTabObserver(((ParameterCategoryController) controller).getParameterTab());
                } else {
                    selectedTabService.setSelectedTabObserver(null);
                }
            }


            // The old page is deactivated before the new one is activated.
            if (oldTab != null) {
                TabPageController oldcontroller = (TabPageController) oldTab.getUserData();
                oldcontroller.pageDeactivated();
            }

            if (controller != null) {
                controller.pageActivated();
            }

        });


    }

    /**
     * Held as a field so that the same instance can be removed from an old interface's
     * currentUser.
     */
    ChangeListener<User> userChangeListener = (observable, oldValue, newValue) -> onUserChanged(observable, oldValue, newValue);


    /**
     * Held as a field so that one stable listener is registered on the selected interface
     * observer.
     */
    ChangeListener<ManimaInterface> manimaInterfaceListener = (observable, oldValue, newValue) -> onManimaInterfaceChanged(observable, oldValue, newValue);

    /**
     * A queued tab operation: remove true means take the tab out of the pane, false means insert
     * it by priority.
     */
    static class ListChange {
        Tab tab;
        Boolean remove;

        ListChange(Tab tab, Boolean remove) {
            this.tab = tab;
            this.remove = remove;
        }

        @Override
        //equals means the same label text, same remove boolean and same tab id, but the tab can be different
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ListChange that = (ListChange) o;
            // Reads each tab's label from its graphic, so both tabs must have been built by
            // configureTab.
            String tabtext = ((Label) ((BorderPane) tab.getGraphic()).getBottom()).getText();
            String otabtext = ((Label) ((BorderPane) that.tab.getGraphic()).getBottom()).getText();
            return Objects.equals(otabtext, tabtext) && Objects.equals(remove, that.remove)
                    &&Objects.equals(tab.getId(), that.tab.getId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(tab, remove);
        }
    }
}
