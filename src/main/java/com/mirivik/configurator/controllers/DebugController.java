/*
 * Shows the device log in a text area and feeds it from a debug server started on port 28001. The
 * server calls update for each received DatagramPacket, and the message text is added to the log
 * of the interface whose address sent it. deviceChanged detaches the log listener from the
 * previous interface, replays the selected interface's stored entries and then listens for new
 * ones, which onLogChanged appends. The tab is shown or hidden along with the page.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.mirivik.configurator.connections.DebugServer;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.LogEntry;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.ManimaInterfaceService;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextArea;

public class DebugController extends TabPageController implements Observer {

    /**
     * One server per controller; it is started and observed in initialize.
     */
    DebugServer debugServer = new DebugServer();
    /**
     * Stored so deviceChanged can remove this same listener from the previous interface's log.
     */
    ListChangeListener<LogEntry> onLogChangeListener = this::onLogChanged;
    @FXML private TextArea logBox;
    private ManimaInterfaceService manimaInterfaceService;

    @Inject
    DebugController(FXMLLoader fxmlLoader, SelectedInterfaceService selectedInterfaceService, ManimaInterfaceService manimaInterfaceService, Maincontroller maincontroller) {
        this.selectedInterfaceService = selectedInterfaceService;
        this.manimaInterfaceService = manimaInterfaceService;
        this.main = maincontroller;

        try {
            fxmlLoader.setController(this);
            fxmlLoader.setLocation(getClass().getResource("/fxml/Debug.fxml"));
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        main.configureTab(tab, "images/console.png", false, false, DebugController.this, 50, false);

        try {
            debugServer.initDebugServer(28001);
            debugServer.startReceiverThread();
            debugServer.addObserver(this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Every text change scrolls to the bottom, so the newest log line stays in view.
        logBox.textProperty().addListener((observable, oldValue, newValue) -> logBox.setScrollTop(Double.MAX_VALUE));
    }

    @Override
    String getPageName() {
        return "Debug";
    }

    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        return options.guidebug;
    }

    @Override
    void showPage() {
        super.showPage();
        main.setTabVisible(getTab(), true);
    }

    @Override
    void hidePage(String message) {
        super.hidePage(message);
        main.setTabVisible(getTab(), false);
    }

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {
        if (oldInterface != null) {
            oldInterface.log.removeListener(onLogChangeListener);
        }

        // Cleared and rebuilt from the stored entries, so logs of two devices never mix.
        logBox.setText("");

        if (selectedInterfaceService.getSelectedInterface() != null) {
            for (LogEntry logEntry : selectedInterfaceService.getSelectedInterface().log) {
                logBox.appendText(logEntry.contents);
            }

            // Added after the replay, so each stored entry is written once and afterwards only new
            // ones arrive.
            selectedInterfaceService.getSelectedInterface().log.addListener(onLogChangeListener);
        }
    }

    private void onLogChanged(ListChangeListener.Change<? extends LogEntry> change) {
        while (change.next()) {
            if (change.wasAdded()) {
                // Only additions are appended; removed entries stay in the text until the next
                // device change.
                change.getAddedSubList().forEach(o -> logBox.appendText(o.contents));
            }
        }
    }

    @Override // debugServer
    public void update(Observable o, Object arg) {
        DatagramPacket receivedpacket = (DatagramPacket) (arg);
        // Decodes only the received bytes, from the packet's offset for its length, using the
        // platform default charset.
        String msg = new String(receivedpacket.getData(), receivedpacket.getOffset(), receivedpacket.getLength());

        // Packets are matched to an interface by sender address; those from unknown addresses are
        // printed to standard output and dropped.
        if (manimaInterfaceService.getManimaInterface(receivedpacket.getAddress()) != null) {
            manimaInterfaceService.getManimaInterface(receivedpacket.getAddress()).addLog(msg);
        } else {
            System.out.println("No such interface found: " + receivedpacket.getAddress() + msg);
        }
    }
}
