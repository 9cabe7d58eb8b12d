/*
 * Exercises the Scanner tab and the header against the one program and device set that
 * Program.start brings up. The tests cover discovery, dropping a silent device, selecting a device
 * and the tabs it gets, the identify toggle, moving a device through the Network tab, and the
 * header's error badge. All tests share that running program, so the ones that change a device's
 * settings set them back before ending. Every UI read or write runs on the FX thread through
 * Program.fx or run, and changes are awaited by polling with Program.waitFor.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXBadge;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ManimaInterface;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableView;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInDevice;

class ScannerTest {
    /**
     * Program.start returns the same StandInDevice on every call, so devices can be rebooted and
     * inspected by name here.
     */
    private static StandInDevice standIn;

    @BeforeAll
    static void start() throws Exception {
        // Program.start is synchronized and launches only while its field is null, so this class
        // and ScenesTest share a single launch.
        standIn = Program.start();
    }

    /** The texts the table shows, in its cells and their graphics. */
    private static List<String> texts(Node node) {
        // Walks the tree depth-first and collects the text of every Labeled node, then of its
        // children, so a cell's graphic is reached too. A Labeled without text adds null. It reads
        // live nodes, so it is only called from conditions that waitFor runs on the FX thread.
        List<String> texts = new ArrayList<>();
        if (node instanceof Labeled) {
            texts.add(((Labeled) node).getText());
        }
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> texts.addAll(texts(child)));
        }
        return texts;
    }

    @Test
    void findsBothDevicesAndDropsOneThatStopsAnswering() throws Exception {
        // Both lookups open the same tab; the second finds it already selected and only returns
        // the label.
        TreeTableView<?> table = Program.open("Scanner", "scanner_table");
        Label count = Program.open("Scanner", "deviceCountLabel");
        // Each value of both devices must appear somewhere in the table; order is not checked,
        // because texts flattens the whole tree.
        Program.waitFor("both rows", () -> texts(table).containsAll(List.of(
                "Magnus stage left", "127.0.0.2", "02:FC:00:00:00:10", "Magnus", "1.8.0",
                "Pollux input box", "127.0.0.3", "02:FC:00:00:00:20", "Pollux", "0.2.5")));
        // The label is plural for two devices and singular for one, as the waits below show.
        Program.waitFor("two devices", () -> count.getText().equals("2 devices discovered"));

        // Rebooting Pollux with 9000 makes it stop answering long enough for the scanner to drop
        // it, and it then answers again by itself.
        standIn.device("Pollux").reboot(9000);
        // the table's cells follow the count at the next layout pulse
        Program.waitFor("the silent device dropped", () -> count.getText().equals("1 device discovered") && !texts(table).contains("Pollux input box"));
        // Waiting for reachability as well as the count leaves the extension usable for later
        // tests that select it.
        Program.waitFor("the device back", () -> count.getText().equals("2 devices discovered") && Program.device(Program.EXTENSION_MAC).isReachable.get());
    }

    @Test
    void choosingADeviceShowsItInTheHeaderWithTheTabsItsOptionsAllow() throws Exception {
        // Program.select waits until the device is selected, reachable and the tab queue is free,
        // so the header and tabs are settled before they are read.
        Program.select(Program.HOST_MAC);
        Text editing = (Text) Main.getRootNode().lookup("#header_configuring_device");
        assertEquals("Currently editing: Magnus stage left (127.0.0.2)", Program.fx(editing::getText));
        // Program.tab gives null for a title that is not shown, so assertNotNull fails with that
        // title as its message.
        for (String title : List.of("Network", "Led output", "Inputs", "DMX", "Scenes", "Group", "Update", "Settings", "Debug", "Extensions")) {
            assertNotNull(Program.fx(() -> Program.tab(title)), title);
        }

        Program.select(Program.EXTENSION_MAC);
        assertEquals("Currently editing: Pollux input box (127.0.0.3)", Program.fx(editing::getText));
        // The host-only tabs go away only after the switch, so this waits rather than asserts;
        // Settings stays for both devices.
        Program.waitFor("the host's tabs hidden", () -> Program.tab("Led output") == null && Program.tab("DMX") == null);
        assertNotNull(Program.fx(() -> Program.tab("Settings")));
    }

    @Test
    void identifyToggleShowsWhatTheDeviceReturns() throws Exception {
        ManimaInterface host = Program.device(Program.HOST_MAC);
        TreeTableView<?> table = Program.open("Scanner", "scanner_table");
        // Each toggle sits two parents below its TreeTableCell; rows without an item are skipped
        // before the cast, and only the row of the host is kept.
        JFXToggleButton toggle = Program.fx(() -> (JFXToggleButton) table.lookupAll(".jfx-toggle-button").stream()
                .filter(node -> ((TreeTableCell<?, ?>) node.getParent().getParent()).getTreeTableRow().getItem() != null
                        && ((Scannercontroller.ScannerEntry) ((TreeTableCell<?, ?>) node.getParent().getParent()).getTreeTableRow().getItem()).manimaInterface.get() == host)
                .findFirst().orElseThrow());
        // The wait checks both the device's test setting and the toggle, so the toggle must show
        // what the device returned, not only the click.
        Program.run(toggle::fire);
        Program.waitFor("identify on", () -> host.getSettings().testEnabledObsProperty().get() && toggle.isSelected());
        // Switching identify off again leaves the host as the other tests expect.
        Program.run(toggle::fire);
        Program.waitFor("identify off", () -> !host.getSettings().testEnabledObsProperty().get() && !toggle.isSelected());
    }

    @Test
    void networkTabMovesTheDeviceAndSendsOnlyValidAddresses() throws Exception {
        Program.select(Program.HOST_MAC);
        TextField ip = Program.open("Network", "network_ip");
        TextField subnet = Program.fx(() -> (TextField) Program.tab("Network").getContent().lookup("#network_subnet"));
        JFXToggleButton dhcp = Program.fx(() -> (JFXToggleButton) Program.tab("Network").getContent().lookup("#network_dhcp"));
        // These starting values are the ones the end of this test restores.
        Program.waitFor("the device's settings", () -> ip.getText().equals("127.0.0.2") && subnet.getText().equals("255.0.0.0") && !dhcp.isSelected());

        // Setting the text alone sends the address; the program then finds the device again at
        // 127.0.0.9.
        Program.run(() -> ip.setText("127.0.0.9"));
        Program.waitFor("the device found at its new address", () -> Program.device(Program.HOST_MAC).getIp().getHostAddress().equals("127.0.0.9"));

        Program.run(dhcp::fire);
        // DHCP is read from the device's own JSON data, so this checks what was sent rather than
        // the toggle.
        Program.waitFor("DHCP on", () -> standIn.device("Magnus").data().getAsJsonObject("Network").get("DHCP").getAsBoolean());
        // With DHCP on, the IP field is disabled.
        assertTrue(Program.fx(ip::isDisabled));
        // DHCP goes back off before the invalid address is tried.
        Program.run(dhcp::fire);

        Program.run(() -> ip.setText("127.0.0.300"));
        Thread.sleep(2500);
        assertEquals("127.0.0.9", standIn.device("Magnus").getAddress().getHostAddress());

        Program.run(() -> ip.setText("127.0.0.2"));
        Program.waitFor("the device back at its address", () -> Program.device(Program.HOST_MAC).getIp().getHostAddress().equals("127.0.0.2")
                && !standIn.device("Magnus").data().getAsJsonObject("Network").get("DHCP").getAsBoolean());
    }

    @Test
    void headerCountsTheUserErrorsAndClearsThem() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        JFXBadge badge = Program.fx(() -> (JFXBadge) Main.getRootNode().lookup(".icons-badge"));
        // The badge shows the count of the host's errors as text, for example "1" for a single
        // warning.
        Program.waitFor("the warning counted", () -> !host.errors.isEmpty() && badge.getText().equals(String.valueOf(host.errors.size())));
        assertTrue(Program.fx(() -> host.errors.stream().allMatch(error -> error.type.startsWith("USER"))));

        // The count from before the reboot lets the next wait notice the warning the reboot adds.
        int before = Program.fx(host.errors::size);
        standIn.device("Magnus").reboot(300);
        // A new warning must both grow the list and show a visible snackbar action.
        Program.waitFor("the snackbar offering to view the new warning", () -> host.errors.size() > before
                && Main.getRootNode().lookupAll(".jfx-snackbar-action").stream().anyMatch(Node::isVisible));

        // Calls the badge's click handler directly with a null event; it opens a dialog that lists
        // the errors.
        Program.run(() -> badge.getOnMouseClicked().handle(null));
        TableView<?> list = Program.fx(() -> (TableView<?>) Main.getRootNode().lookup(".jfx-dialog .table-view"));
        // The dialog's table holds one row per error of the host.
        assertEquals(Program.fx(host.errors::size), Program.fx(() -> list.getItems().size()));
        // Picks the Clear errors button among the dialog's secondary buttons by its text;
        // orElseThrow fails the test if it is missing.
        Program.run(() -> Main.getRootNode().lookupAll(".jfx-dialog .button-text-secondary").stream()
                .map(node -> (JFXButton) node).filter(button -> button.getText().equals("Clear errors")).findFirst().orElseThrow().fire());
        // Clearing empties the host's list and hides the badge.
        Program.waitFor("no errors", () -> host.errors.isEmpty() && !badge.getControl().isVisible());
    }
}
