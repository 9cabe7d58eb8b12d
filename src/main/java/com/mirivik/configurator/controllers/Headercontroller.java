/*
 * Keeps the header bar up to date: page title, the interface being edited, the logged-in user and
 * an error badge. initialize uses main, so setMainController must have run first. When the
 * selection changes, the listeners on the old interface's errors, user, IP and name are removed
 * and attached to the new one, and the header, badge and login icon are refreshed. onErrorsChanged
 * keeps the badge count in step with the error list and queues a snackbar for the first user
 * warning or error added. Clicking the badge opens a dialog that lists the user-facing errors,
 * with a button that closes and clears them all.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.jfoenix.controls.JFXBadge;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXSnackbar;
import com.jfoenix.controls.JFXSnackbarLayout;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ErrorType;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.User;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class Headercontroller implements Initializable {
    @FXML
    private Text header_title;
    @FXML
    private Text header_configuring_device;
    @FXML
    private Text header_user;
    @FXML
    private ImageView loginIcon;
    @FXML
    private ImageView errorIcon;
    @FXML
    private HBox hbox;

    private JFXBadge badge;
    JFXSnackbar bar;

    Maincontroller main;
    TableView<ErrorType> table;

    ChangeListener<String> ipChangeListener = (Observable, oldValue, newValue) -> onIpAddressChanged(Observable, oldValue, newValue);
    /**
     * Rebuilds the editing text from the selected interface, dropping the first character of its
     * IP string form as the selection listener does; it assumes a selection exists when the name
     * changes.
     */
    ChangeListener<String> nameChangeListener = (Observable, oldValue, newValue) -> setHeader_configuring(this.selectedInterfaceService.getSelectedInterface(), this.selectedInterfaceService.getSelectedInterface().getIp().toString().substring(1));
    ListChangeListener<ErrorType> errorChangelistener = this::onErrorsChanged;
    ChangeListener<User> userChangeListener = (Observable, oldValue, newValue) -> onUserChanged(Observable, oldValue, newValue);

    /**
     * The error list errorChangelistener is attached to, kept so it can be detached on the next
     * selection change.
     */
    ObservableList<ErrorType> currentlistener;
    /**
     * The same handler serves the badge click and the snackbar's "View Errors" action; the event
     * argument is not used.
     */
    private EventHandler<ActionEvent> openErrorDialogListener = this::openErrorDialog;

    @Inject
    private SelectedInterfaceService selectedInterfaceService;

    /**
     * Without a selected interface the dialog has a heading and buttons but no body.
     */
    private void openErrorDialog(ActionEvent actionEvent) {
        JFXDialogLayout content = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(Main.getRootNode(), content, JFXDialog.DialogTransition.CENTER, true);

        content.setHeading(new Text("Errors"));
        content.setPrefWidth(1000);
        if (selectedInterfaceService.getSelectedInterface() != null) {
            content.setBody(createErrorTable(selectedInterfaceService.getSelectedInterface().errors.filtered(ErrorType.onlyUserMessageFilter)));
        }

        JFXButton button = new JFXButton("Ok");
        button.getStyleClass().add("button-background-secondary");
        button.setOnAction(event -> {
            dialog.close();

        });

        JFXButton button2 = new JFXButton("Clear errors");
        button2.getStyleClass().add("button-text-secondary");
        button2.setOnAction(event -> {
            if (selectedInterfaceService.getSelectedInterface() != null) {
                // Each error is closed before the list is cleared; the clear fires
                // onErrorsChanged, which hides the badge.
                for (ErrorType error : selectedInterfaceService.getSelectedInterface().errors) {
                    error.close();
                }
                selectedInterfaceService.getSelectedInterface().errors.clear();
            }
            dialog.close();
        });

        content.setActions(new HBox(10, button, button2));
        dialog.setPadding(new Insets(10, 10, 10, 10));

        dialog.show();
    }


    /**
     * Closes each item shown in the previous table before replacing it. Columns are added only
     * when an interface is selected; the time column header depends on whether the licence tick is
     * null.
     */
    TableView<ErrorType> createErrorTable(FilteredList<ErrorType> filtered) {
        if (table != null) {
            for (ErrorType item : table.getItems()) {
                item.close();
            }
        }

        table = new TableView<>();

        table.setItems(filtered);

        table.setColumnResizePolicy(javafx.scene.control.TableView.UNCONSTRAINED_RESIZE_POLICY);

        if (selectedInterfaceService.getSelectedInterface() != null) {
            TableColumn<ErrorType, String> timeColumn = new TableColumn(selectedInterfaceService.getSelectedInterface().getSettings().getLicenceOptions().tick == null ? "Time since startup" : "Time");
            timeColumn.setCellValueFactory(new PropertyValueFactory<ErrorType, String>("timeObs"));
            timeColumn.setPrefWidth(200);
            timeColumn.setMinWidth(200);
            TableColumn<ErrorType, String> messageColumn = new TableColumn("Message");
            messageColumn.setCellValueFactory(new PropertyValueFactory<ErrorType, String>("messageObs"));
            table.getColumns().setAll(timeColumn, messageColumn);
        }
        return table;
    }

    void setHeader_title(String title) {
        header_title.setText(title);
    }

    /**
     * If either argument is null the text reads "none".
     */
    void setHeader_configuring(ManimaInterface manimaInterface, String configuring) {
        if (manimaInterface == null || configuring == null) {
            header_configuring_device.setText("Currently editing: none");
        } else {
            header_configuring_device.setText("Currently editing: " + manimaInterface.getSettings().nameObsProperty().getValue() + " (" + configuring + ")");
        }
    }

    /**
     * A null user hides the label instead of emptying it.
     */
    void setHeader_user(String user) {
        if (user != null) {
            header_user.setVisible(true);
            header_user.setText("(" + user + ")");
        } else {
            header_user.setVisible(false);
        }
    }


    /**
     * The text entered is passed to getUser on the selected interface when Ok is pressed; with no
     * selection the dialog just closes.
     */
    private void changeUserDialog() {
        JFXDialogLayout content = new JFXDialogLayout();
        final JFXDialog dialog = new JFXDialog(Main.getRootNode(), content, JFXDialog.DialogTransition.CENTER, true);

        content.setHeading(new Text("Enter password"));
        content.setPrefWidth(400);
        VBox vbox = new VBox();
        content.setBody(vbox);
        final TextField textField = new TextField();
        Label tit = new Label("Enter user password");
        vbox.getChildren().addAll(tit, textField);

        JFXButton button = new JFXButton("Ok");
        button.getStyleClass().add("button-background-secondary");
        button.setOnAction(event -> {
            if (selectedInterfaceService.getSelectedInterface() != null) {
                selectedInterfaceService.getSelectedInterface().getUser(textField.getText());
            }
            dialog.close();
        });

        JFXButton button2 = new JFXButton("Cancel");
        button2.getStyleClass().add("button-text-secondary");
        button2.setOnAction(event -> dialog.close());

        content.setActions(new HBox(10, button, button2));
        dialog.setPadding(new Insets(10, 10, 10, 10));

        dialog.show();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setHeader_title("Scanner");
        setHeader_configuring(null, null);
        setHeader_user(null);

        // The snackbar is attached to main's pane.
        bar = new JFXSnackbar(main.main_pane);


        // The login icon stays hidden, unmanaged and disabled until an interface with the user
        // licence is selected.
        loginIcon.setDisable(true);
        loginIcon.setManaged(false);
        loginIcon.setVisible(false);

        // errorIcon is taken out of the box and wrapped by the badge, which is then added as the
        // box's last child.
        hbox.getChildren().remove(errorIcon);
        badge = new JFXBadge(errorIcon, Pos.BOTTOM_RIGHT);
        badge.getStyleClass().add("icons-badge");
        badge.setMaxHeight((37.0));
        badge.setPrefWidth((37.0));
        hbox.getChildren().add(badge);

        // A null event is passed; openErrorDialog ignores it.
        badge.setOnMouseClicked(event -> openErrorDialogListener.handle(null));
        loginIcon.setOnMouseClicked(event -> {
            if (selectedInterfaceService.getSelectedInterface() != null) {
                changeUserDialog();
            }
        });

        main.currentTabTitle.addListener((observable, oldValue, newValue) -> setHeader_title(newValue));

        selectedInterfaceService.getSelectedInterfaceObserver().addListener((observable, oldValue, newValue) -> {  //Handle changed selected interface
            // The old error listener is detached first, so only the new interface's list updates
            // the badge.
            if (currentlistener != null) currentlistener.removeListener(errorChangelistener);
            if (oldValue != null) {
                oldValue.currentUser.removeListener(userChangeListener);
                oldValue.getSettings().ipAddressObsProperty().removeListener(ipChangeListener);
                oldValue.getSettings().nameObsProperty().removeListener(nameChangeListener);
            }


            if (newValue != null) {
                setHeader_configuring(newValue, newValue.getIp().toString().substring(1));
                newValue.errors.addListener(errorChangelistener);
                currentlistener = newValue.errors;

                // Sets the badge from the current count, because the error listener reacts only to
                // later changes.
                if (newValue.errors.size() > 0) {
                    badge.setText(String.valueOf(newValue.errors.size()));
                    badge.setEnabled(true);
                    badge.refreshBadge();
                    errorIcon.setVisible(true);
                    errorIcon.setManaged(true);
                }
                else {
                    badge.setEnabled(false);
                    badge.refreshBadge();
                    errorIcon.setVisible(false);
                    errorIcon.setManaged(false);
                }


                // The user listener is attached and also called once with the current user, so the
                // header shows it at once.
                if (newValue.getSettings().getLicenceOptions().user) {
                    newValue.currentUser.addListener(userChangeListener);
                    userChangeListener.changed(newValue.currentUser, null, newValue.currentUser.get());
                    loginIcon.setDisable(false);
                    loginIcon.setManaged(true);
                    loginIcon.setVisible(true);
                }
                else {
                    // Clears the user label when the interface lacks the user licence.
                    onUserChanged(null, null, null);
                    loginIcon.setDisable(true);
                    loginIcon.setManaged(false);
                    loginIcon.setVisible(false);
                }

                newValue.getSettings().ipAddressObsProperty().addListener(ipChangeListener);
                newValue.getSettings().nameObsProperty().addListener(nameChangeListener);
            }
            else {
                setHeader_configuring(null, null);
                badge.setEnabled(false);
                badge.refreshBadge();
                errorIcon.setVisible(false);
                errorIcon.setManaged(false);
                loginIcon.setDisable(true);
                loginIcon.setManaged(false);
                loginIcon.setVisible(false);
            }
        });
    }

    private void onUserChanged(ObservableValue<? extends User> Observable, User oldValue, User newValue) {
        if (newValue == null) {
            setHeader_user(null);
        }
        else {
            setHeader_user(newValue.userName);
        }
    }

    private void onIpAddressChanged(javafx.beans.value.ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        setHeader_configuring(selectedInterfaceService.getSelectedInterface(), newValue);
    }


    /**
     * The badge is set from the full list size before the change is walked. The loop returns after
     * the first added USERWARNING or USERERROR, so each change event queues at most one snackbar;
     * a change adding a warning then an error shows only the warning.
     */
    private void onErrorsChanged(ListChangeListener.Change<? extends ErrorType> change) {
        if (change.getList().size() > 0) {
            badge.setText(String.valueOf(change.getList().size()));
            badge.setEnabled(true);
            badge.refreshBadge();
            errorIcon.setVisible(true);
            errorIcon.setManaged(true);
        }
        else {
            badge.setEnabled(false);
            badge.refreshBadge();
            errorIcon.setVisible(false);
            errorIcon.setManaged(false);
        }
        while (change.next()) {
            if (change.wasAdded()) {
                for (ErrorType error : change.getAddedSubList()) {
                    if (error.type.equals("USERWARNING") || error.type.equals("USERERROR")) {
                        bar.enqueue(new JFXSnackbar.SnackbarEvent(new JFXSnackbarLayout(error.getMessage(), "View Errors", openErrorDialogListener), Duration.seconds(5)));
                        return;
                    }
                }
            }
        }
    }

    @Inject
    public void setMainController(Maincontroller mainController) {
        this.main = mainController;
    }
}
