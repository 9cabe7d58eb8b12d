/*
 * Exercises the Universe mapping sub-tab of Led output. Each LED port there has a list cell with
 * its universes, a from–till range to add, delete controls, and LED type and colour order combo
 * boxes. Every test reaches the tab through mappingTab, acts on the port cells, then checks two
 * sides. One is the JSON the device object stores, read under its lock as deep copies. The other
 * is what the program shows after reselect makes it read the host again. Screen numbers are
 * 1-based and wire numbers 0-based, so the helpers convert with +1 and minusOne. Tests that change
 * a combo set the old value back.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.OutputPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Device;

/** Jobs 9, 10 and 11: the "Universe mapping" sub-tab of the Led output tab, one cell per LED port. */
class UniverseMappingTest {
    /**
     * The device object Program.start returns by name. Its data() JSON holds what the device
     * stores, and every read here holds the object's lock.
     */
    private static Device magnus;

    @BeforeAll
    static void start() throws Exception {
        magnus = Program.start().device("Magnus");
    }

    @Test
    void universesAddedAndDeletedOnTwoPortsComeBackFromTheDevice() throws Exception {
        // The lists shown before the test, first checked to equal the device's, so the expected
        // results build on them.
        ListView<OutputPort> ports = mappingTab(Program.HOST_MAC);
        List<Integer> port1 = shownAsOnDevice(ports, 0);
        List<Integer> port2 = shownAsOnDevice(ports, 1);

        // Ranges are inclusive: 100 to 102 adds 100, 101 and 102, and 90 to 90 adds one universe.
        add(cell(ports, 0), "100", "102");
        add(cell(ports, 0), "90", "90");
        add(cell(ports, 1), "200", "201");
        add(cell(ports, 1), "150", "150");
        VBox cell1 = cell(ports, 0);
        Program.run(() -> {
            // The delete button works on the selection, so Uni: 90 is selected alone first.
            universes(cell1).getSelectionModel().clearAndSelect(universes(cell1).getItems().indexOf("Uni: 90"));
            deleteButton(cell1).fire();
        });
        VBox cell2 = cell(ports, 1);
        Program.run(() -> {
            universes(cell2).getSelectionModel().clearAndSelect(universes(cell2).getItems().indexOf("Uni: 150"));
            // The Delete key on the list removes the selection too; this is the second way to
            // delete a universe.
            universes(cell2).fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
        });
        port1.addAll(List.of(100, 101, 102));
        port2.addAll(List.of(200, 201));
        // TreeSet sorts and drops duplicates, so a universe already on the port is expected once.
        // For example, [5, 101] plus 100–102 gives [5, 100, 101, 102].
        List<Integer> expected1 = new ArrayList<>(new TreeSet<>(port1));
        List<Integer> expected2 = new ArrayList<>(new TreeSet<>(port2));
        // the wire counts universes from 0, the screen from 1
        Program.waitFor("the device's mapping", () -> wireUniverses(0).equals(minusOne(expected1)) && wireUniverses(1).equals(minusOne(expected2)));

        // Reselecting makes the program read the mapping again, so the check below covers what is
        // read back as well as what was sent.
        ports = reselect();
        ManimaInterface host = Program.device(Program.HOST_MAC);
        // An effectively final copy for the lambda, since ports was reassigned.
        ListView<OutputPort> shownPorts = ports;
        Program.waitFor("the mapping read back", () -> host.getOrCreateOutputPort(0).mapping.equals(expected1)
                && host.getOrCreateOutputPort(1).mapping.equals(expected2)
                && shown(find(shownPorts, 0)).equals(expected1) && shown(find(shownPorts, 1)).equals(expected2));
    }

    @Test
    void wrongRangesShowTheAlertAndSendNothing() throws Exception {
        ListView<OutputPort> ports = mappingTab(Program.HOST_MAC);
        List<Integer> before = shownAsOnDevice(ports, 0);
        VBox cell = cell(ports, 0);
        // Each row holds from, till and the alert message expected. None of them may change the
        // list.
        String[][] mistakes = {
            {"12", "10", "Please make sure the universes are in the right order."},
            {"1", "2049", "The interface currently only supports systems with max 2048 universes"},
            {"ten", "12", "Please enter a valid number."},
        };
        for (String[] mistake : mistakes) {
            add(cell, mistake[0], mistake[1]);
            Program.waitFor("the alert \"" + mistake[2] + "\"", () -> alert(mistake[2]) != null);
            Program.run(() -> okButton(alert(mistake[2])).fire());
            Program.waitFor("the alert closed", () -> alert(mistake[2]) == null);
            // After each alert the list must still show what it showed before.
            assertEquals(before, Program.fx(() -> shown(cell)));
        }
        // the next good range reaches the device alone: none of the mistakes was sent before it
        int next = before.isEmpty() ? 1 : before.get(before.size() - 1) + 1;
        // next is one past the last shown universe, or 1 on an empty list. For example, [5, 7]
        // gives 8, which goes to the device as 7.
        add(cell, String.valueOf(next), String.valueOf(next));
        List<Integer> expected = new ArrayList<>(before);
        expected.add(next);
        Program.waitFor("the good range on the device", () -> wireUniverses(0).contains(next - 1));
        // Compared whole in 0-based form: the wire list is exactly before plus next.
        assertEquals(minusOne(expected), wireUniverses(0));
    }

    @Test
    void ledTypeComboListsTheDeviceTypesAndAChangeComesBack() throws Exception {
        List<String> types = new ArrayList<>();
        // The device's LED types are copied under its lock, in the device's order.
        synchronized (magnus) {
            magnus.data().getAsJsonArray("LedTypes").forEach(type -> types.add(type.getAsString()));
        }
        ListView<OutputPort> ports = mappingTab(Program.HOST_MAC);
        ManimaInterface host = Program.device(Program.HOST_MAC);
        // the types are asked again after an IP change: the list is replaced, not repeated (U27)
        Program.run(() -> host.getSettings().setListOfLedTypes(new String[]{"an old type"}));
        host.getAllLedTypes();
        Program.waitFor("the device's LED types", () -> host.getSettings().getListOfLedtypes().equals(types));

        JFXComboBox<String> combo = combo(cell(ports, 0), "#ledTypeComboBox");
        Program.waitFor("the port's LED type", () -> combo.getValue() != null);
        String old = Program.fx(combo::getValue);
        // The next type in the list, wrapping round. With three types and old at index 2, (2 + 1)
        // % 3 picks index 0.
        String other = types.get((types.indexOf(old) + 1) % types.size());

        Program.run(() -> combo.getSelectionModel().select(other));
        // The device keeps the port's type under LEDType in that port's JSON.
        Program.waitFor("the new type on the device", () -> other.equals(portState(0).get("LEDType").getAsString()));
        JFXComboBox<String> again = combo(cell(reselect(), 0), "#ledTypeComboBox");
        Program.waitFor("the new type read back", () -> other.equals(again.getValue()) && other.equals(host.getOrCreateOutputPort(0).getLedType()));
        // The combo's items must be the device's types, in the same order.
        assertEquals(types, Program.fx(() -> new ArrayList<>(again.getItems())));

        // Sets the old type back so the device ends as it started.
        Program.run(() -> again.getSelectionModel().select(old));
        Program.waitFor("the old type back on the device", () -> old.equals(portState(0).get("LEDType").getAsString()));
    }

    @Test
    void colourOrderChangeIsSentAsColoursAndComesBack() throws Exception {
        ListView<OutputPort> ports = mappingTab(Program.HOST_MAC);
        JFXComboBox<String> combo = combo(cell(ports, 1), "#colorOrderComboBox");
        Program.waitFor("the port's colour order", () -> combo.getValue() != null);
        String old = Program.fx(combo::getValue);
        // Whichever of the two orders differs from the current one.
        String other = old.equals("W-R-G-B") ? "R-G-B-W" : "W-R-G-B";

        Program.run(() -> combo.getSelectionModel().select(other));
        // The device holds the order as an array of colour names, so R-G-B-W is compared as [R, G,
        // B, W].
        Program.waitFor("the new order on the device", () -> colours(portState(1).getAsJsonArray("ColorOrder")).equals(Arrays.asList(other.split("-"))));
        JFXComboBox<String> again = combo(cell(reselect(), 1), "#colorOrderComboBox");
        Program.waitFor("the new order read back", () -> other.equals(again.getValue()) && other.equals(Program.device(Program.HOST_MAC).getOrCreateOutputPort(1).getLedColorOrder()));

        Program.run(() -> again.getSelectionModel().select(old));
        // Joined back with dashes to compare with the combo's text form.
        Program.waitFor("the old order back on the device", () -> String.join("-", colours(portState(1).getAsJsonArray("ColorOrder"))).equals(old));
    }

    /** Selects the device and opens Led output, "Universe mapping": the list of port cells. */
    private static ListView<OutputPort> mappingTab(String mac) throws Exception {
        Program.select(mac);
        TabPane tabs = Program.open("Led output", "tabPane");
        return Program.fx(() -> {
            Tab mapping = tabs.getTabs().stream().filter(tab -> "Universe mapping".equals(tab.getText())).findFirst().orElseThrow();
            tabs.getSelectionModel().select(mapping);
            // lookup returns a plain Node, so the cast is unchecked.
            @SuppressWarnings("unchecked")
            ListView<OutputPort> list = (ListView<OutputPort>) mapping.getContent().lookup("#outputListView");
            return list;
        });
    }

    /** Selects the extension and then the host again, as a user re-reads the host. */
    private static ListView<OutputPort> reselect() throws Exception {
        Program.select(Program.EXTENSION_MAC);
        return mappingTab(Program.HOST_MAC);
    }

    private static VBox cell(ListView<OutputPort> ports, int port) throws Exception {
        // The message gives the 1-based port number a user sees.
        Program.waitFor("the cell of port " + (port + 1), () -> find(ports, port) != null);
        return Program.fx(() -> find(ports, port));
    }

    /** The Output_Cell view of the shown cell of this 0-based port. */
    private static VBox find(ListView<OutputPort> ports, int port) {
        // List cells are reused, so a cell counts only if it is visible, holds this port, has a
        // VBox graphic, and its label already reads Port n for port + 1.
        for (Node node : ports.lookupAll(".list-cell")) {
            if (!(node instanceof MappingPortCell)) {
                continue;
            }
            MappingPortCell cell = (MappingPortCell) node;
            if (cell.isVisible() && cell.getItem() != null && cell.getItem().getId() == port && cell.getGraphic() instanceof VBox
                    && ((Text) cell.getGraphic().lookup("#portLabel")).getText().equals("Port " + (port + 1))) {
                return (VBox) cell.getGraphic();
            }
        }
        return null;
    }

    /** Waits until the cell of this 0-based port lists what the device holds, and gives that. */
    private static List<Integer> shownAsOnDevice(ListView<OutputPort> ports, int port) throws Exception {
        List<Integer> onDevice = new ArrayList<>();
        // Device universes are 0-based, so +1 gives the screen form. For example, 4 on the wire
        // shows as Uni: 5.
        wireUniverses(port).forEach(universe -> onDevice.add(universe + 1));
        Program.waitFor("the mapping of port " + (port + 1), () -> shown(find(ports, port)).equals(onDevice));
        return onDevice;
    }

    /**
     * Both fields are set and Add is fired in one FX step, as a single user action.
     */
    private static void add(VBox cell, String from, String till) throws Exception {
        Program.run(() -> {
            ((TextField) cell.lookup("#fromTextField")).setText(from);
            ((TextField) cell.lookup("#tillTextField")).setText(till);
            ((JFXButton) cell.lookup("#addButton")).fire();
        });
    }

    @SuppressWarnings("unchecked")
    private static ListView<String> universes(VBox cell) {
        return (ListView<String>) cell.lookup("#mapping_listView");
    }

    /** The universes the cell lists ("Uni: 5" is 5). */
    private static List<Integer> shown(VBox cell) {
        List<Integer> numbers = new ArrayList<>();
        // A null cell gives an empty list, so waits can poll before the cell exists.
        if (cell != null) {
            universes(cell).getItems().forEach(item -> numbers.add(Integer.parseInt(item.substring("Uni: ".length()))));
        }
        return numbers;
    }

    private static JFXButton deleteButton(VBox cell) {
        // Searches only the cell's direct children, by the button's text.
        return (JFXButton) cell.getChildren().stream().filter(node -> node instanceof JFXButton && "Delete selected".equals(((JFXButton) node).getText())).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static JFXComboBox<String> combo(VBox cell, String id) {
        return (JFXComboBox<String>) cell.lookup(id);
    }

    /** The program's open alert with this message, if any. */
    private static JFXDialog alert(String message) {
        for (Node node : Main.getRootNode().getChildren()) {
            // Matches the whole message text, not a prefix.
            if (node instanceof JFXDialog && node.lookupAll("Text").stream().anyMatch(text -> message.equals(((Text) text).getText()))) {
                return (JFXDialog) node;
            }
        }
        return null;
    }

    private static JFXButton okButton(JFXDialog dialog) {
        // Cast without a type check, on the expectation that every .jfx-button in the dialog is a
        // JFXButton.
        return (JFXButton) dialog.lookupAll(".jfx-button").stream().filter(node -> "Ok".equals(((JFXButton) node).getText())).findFirst().orElseThrow();
    }

    /** What the device holds for this 0-based port. */
    private static JsonObject portState(int port) {
        synchronized (magnus) {
            // A deep copy made under the lock, so the returned JSON doesn't change while the
            // device updates its own data.
            return magnus.data().getAsJsonArray("LedPorts").get(port).getAsJsonObject().deepCopy();
        }
    }

    private static List<Integer> wireUniverses(int port) {
        List<Integer> numbers = new ArrayList<>();
        // The port's universes as the device stores them, 0-based.
        portState(port).getAsJsonArray("Universes").forEach(universe -> numbers.add(universe.getAsInt()));
        return numbers;
    }

    /**
     * Converts screen numbers to wire numbers: [100, 101] becomes [99, 100].
     */
    private static List<Integer> minusOne(List<Integer> shown) {
        List<Integer> wire = new ArrayList<>();
        shown.forEach(universe -> wire.add(universe - 1));
        return wire;
    }

    private static List<String> colours(JsonArray order) {
        List<String> colours = new ArrayList<>();
        for (JsonElement colour : order) {
            colours.add(colour.getAsString());
        }
        return colours;
    }
}
