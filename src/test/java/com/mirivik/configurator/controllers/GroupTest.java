/*
 * Drives the Group tab's table and identify switch end to end and checks the groups and identify
 * flags that the host and extension devices report. The type helper finds a device's group field
 * through field, sets its text and sleeps, and setGroup sets a group directly and waits for the
 * device to report it. The first test reads both starting groups and restores them at the end. The
 * second test only types values that must leave the group unchanged.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.manima.Configuration;
import com.mirivik.configurator.manima.ManimaInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GroupTest {

    @BeforeAll
    static void start() throws Exception {
        Program.start();
    }

    @Test
    void bothDevicesJoinGroupThreeAndAreIdentifiedTogether() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        ManimaInterface extension = Program.device(Program.EXTENSION_MAC);
        // Both groups are read before anything changes, so the end of the test can put them back
        // with setGroup.
        int hostGroup = Program.fx(() -> group(host));
        int extensionGroup = Program.fx(() -> group(extension));
        TableView<Configuration> table = Program.open("Group", "group_table");
        // Both devices start in group 0, so group 3 is empty and the table can only gain rows
        // through the typing below.
        setGroup(host, 0);
        setGroup(extension, 0);
        // A copy-on-write list is used because the listener adds from whatever thread changes the
        // items, while the assertion later streams the list.
        List<String> threads = new CopyOnWriteArrayList<>();
        // Records the thread name of every change to the table's items, so the check after
        // identify can see whether any change came from another thread.
        Program.run(() -> table.getItems().addListener((ListChangeListener<Configuration>) change -> threads.add(Thread.currentThread().getName())));

        type(table, extension, "3");
        // The table still lists the host's group, which is 0, so the extension has to drop out of
        // it once the extension holds group 3.
        Program.waitFor("the extension in group 3", () -> group(extension) == 3 && !table.getItems().contains(extension.getSettings()));
        // harmless mistake: the letter is stripped, the group is still set
        TextField hostField = type(table, host, "3x");
        // The non-digit is removed from the field, so "3x" reads back as "3".
        assertEquals("3", Program.fx(hostField::getText));
        Label label = Program.open("Group", "tableLabel");
        // Once the host also holds 3, the table shows group 3 with exactly these two settings
        // objects, and the label names that group.
        Program.waitFor("both devices listed in group 3", () -> group(host) == 3 && label.getText().equals("Interfaces in group 3")
                && table.getItems().size() == 2 && table.getItems().contains(extension.getSettings()) && table.getItems().contains(host.getSettings()));

        JFXToggleButton identify = Program.open("Group", "identifyGroupSwitch");
        Program.run(() -> identify.setSelected(true));
        // Turning on the one group switch has to set testEnabledObsProperty on both members of the
        // group, and turning it off has to clear both.
        Program.waitFor("identify on both devices", () -> host.getSettings().testEnabledObsProperty().get() && extension.getSettings().testEnabledObsProperty().get());
        Program.run(() -> identify.setSelected(false));
        Program.waitFor("identify off on both devices", () -> !host.getSettings().testEnabledObsProperty().get() && !extension.getSettings().testEnabledObsProperty().get());

        assertTrue(threads.stream().allMatch("JavaFX Application Thread"::equals), "the table changed off the FX thread: " + threads);

        // Puts back the groups read at the start, so later tests find the devices as they were.
        setGroup(host, hostGroup);
        setGroup(extension, extensionGroup);
    }

    @Test
    void anEmptiedOrOverflowingGroupFieldLeavesTheGroupAsItIs() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        TableView<Configuration> table = Program.open("Group", "group_table");
        int before = Program.fx(() -> group(host));
        // An empty field and 99999999999, which is above the int maximum 2147483647, must both
        // leave the group alone.
        type(table, host, "");
        type(table, host, "99999999999");
        // Nothing is expected to change, so there is no condition to wait for and a fixed sleep is
        // used.
        Thread.sleep(1500);
        assertEquals(before, Program.fx(() -> group(host)));
        // Calls getGroupId and checks again after a pause, so a late reply from the device also
        // has to leave the group as it was.
        Program.run(host::getGroupId);
        Thread.sleep(500);
        assertEquals(before, Program.fx(() -> group(host)));
    }

    private static int group(ManimaInterface device) {
        // Reads the current value of the group property. Callers run it through Program.fx or
        // inside waitFor conditions.
        return device.getSettings().groupIdObsProperty().intValue();
    }

    static void setGroup(ManimaInterface device, int groupId) throws Exception {
        // The group is set directly on the device rather than through the view, and the wait makes
        // the change finished before the caller goes on.
        Program.run(() -> device.setGroupId(groupId));
        Program.waitFor("group " + groupId, () -> group(device) == groupId);
    }

    /** Types into the device's group field, as a user does, and waits past the field's pause. */
    private static TextField type(TableView<Configuration> table, ManimaInterface device, String text) throws Exception {
        // The row may not be laid out yet, so the wait repeats until field finds this device's
        // cell.
        Program.waitFor("the group field of " + device.getSettings().nameObsProperty().get(), () -> field(table, device) != null);
        TextField field = Program.fx(() -> field(table, device));
        Program.run(() -> field.setText(text));
        // The sleep is meant to outlast the field's pause, so the value has been handed on before
        // the caller checks it or types again.
        Thread.sleep(800);
        return field;
    }

    private static TextField field(TableView<Configuration> table, ManimaInterface device) {
        // Scans every laid-out cell and takes the one whose graphic is an HBox and whose row item
        // is the same settings object, compared by identity. The field is the HBox's first child.
        // The method returns null while the row is not shown.
        for (Node node : table.lookupAll(".table-cell")) {
            TableCell<?, ?> cell = (TableCell<?, ?>) node;
            if (cell.getGraphic() instanceof HBox && cell.getTableRow() != null && cell.getTableRow().getItem() == device.getSettings()) {
                return (TextField) ((HBox) cell.getGraphic()).getChildren().get(0);
            }
        }
        return null;
    }
}
