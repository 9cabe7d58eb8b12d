/*
 * Runs in @Order sequence against the shared host and extension. It connects the extension in FULL
 * mode through the wizard from the Scanner row menu, checks that the wizard doesn't offer it a
 * second time, maps two of its trigger parameters to host commands, changes one and deletes one,
 * and finally disconnects it. The later tests call connected() so they also work alone, and the
 * @AfterAll method leaves the host with no extensions.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ExtensionTrigger;
import com.mirivik.configurator.manima.ManimaExtension;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.wizard.Extension.DeRegisterExtensionWizard;
import com.mirivik.configurator.wizard.Extension.RegisterExtensionWizard;
import com.mirivik.configurator.wizard.Wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 4, 5 and 29: connect the extension to the host, map its trigger parameters to host commands, disconnect it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExtensionsTest {
    /**
     * Fetched once in start and shared by every test and helper, which compare against them by
     * reference.
     */
    private static ManimaInterface host;
    private static ManimaInterface extension;

    @BeforeAll
    static void start() throws Exception {
        Program.start();
        host = Program.device(Program.HOST_MAC);
        extension = Program.device(Program.EXTENSION_MAC);
    }

    /**
     * A copy of the list is iterated, so the loop does not depend on changes deregisterExtension
     * may make to host.extensions.
     */
    @AfterAll
    static void disconnect() throws Exception {
        // other test classes share the devices: leave the host without extensions
        Program.run(() -> new ArrayList<>(host.extensions).forEach(host::deregisterExtension));
        // Waits, so the next test class starts with the host's list empty.
        Program.waitFor("a host without extensions", () -> host.extensions.isEmpty());
    }

    @Test
    @Order(1)
    void connectTheExtensionInFullMode() throws Exception {
        RegisterExtensionWizard wizard = menu("Connect Extension", RegisterExtensionWizard.class);
        Button next = button(wizard, "_Next");
        Button finish = button(wizard, "_Finish");
        assertTrue(Program.fx(next::isDisable), "Next before an extension is chosen");
        // Firing the disabled Next must leave the wizard on the extension page, shown by the
        // extension's radio still being there.
        Program.run(next::fire);
        assertNotNull(Program.fx(() -> radio(wizard, Program.EXTENSION_MAC)), "still on the extension page");

        Program.run(() -> radio(wizard, Program.EXTENSION_MAC).fire());
        assertFalse(Program.fx(next::isDisable));
        Program.run(next::fire);
        assertTrue(Program.fx(finish::isDisable), "Finish before a mode is chosen");
        // Mode radios are matched by the start of their text, here FULL.
        Program.run(() -> radio(wizard, "FULL").fire());
        Program.run(finish::fire);

        // Exactly one extension, with the chosen MAC and mode.
        Program.waitFor("the extension on the host", () -> host.extensions.size() == 1
                && host.extensions.get(0).MacAddress.equals(Program.EXTENSION_MAC)
                && host.extensions.get(0).mode == ManimaExtension.ExtensionMode.FULL);
        TreeTableView<Scannercontroller.ScannerEntry> scanner = Program.open("Scanner", "scanner_table");
        // The child rows must be the extension and nothing more.
        Program.waitFor("the extension's child row", () -> childRows(scanner).equals(List.of(extension)));
        Program.select(Program.HOST_MAC);
        TableView<ManimaExtension> table = Program.open("Extensions", "extension_table");
        // The table shows the mode by its name, "FULL".
        Program.waitFor("the extension in the Extensions tab", () -> table.getItems().size() == 1
                && table.getItems().get(0).macAddressObsProperty().get().equals(Program.EXTENSION_MAC)
                && table.getItems().get(0).modeObsProperty().get().equals("FULL"));
    }

    @Test
    @Order(2)
    void connectOffersNoExtensionThatIsConnectedAlready() throws Exception {
        // Makes sure the extension is connected even when this test runs alone.
        connected();
        RegisterExtensionWizard wizard = menu("Connect Extension", RegisterExtensionWizard.class);
        // The connected extension has no radio, and the empty list shows "No extensions found"
        // with Next disabled.
        assertNull(Program.fx(() -> radio(wizard, Program.EXTENSION_MAC)));
        assertTrue(Program.fx(() -> wizard.lookupAll(".label").stream().anyMatch(label -> "No extensions found".equals(((Labeled) label).getText()))));
        assertTrue(Program.fx(() -> button(wizard, "_Next").isDisable()));
        Program.run(() -> button(wizard, "Cancel").fire());
        // Cancel removes the wizard from the root node's children.
        Program.waitFor("the wizard closed", () -> !Main.getRootNode().getChildren().contains(wizard));
    }

    @Test
    @Order(3)
    void mapTwoTriggerParametersToHostCommandsChangeOneDeleteOne() throws Exception {
        selectTheExtension();
        ListView<ExtensionTrigger> list = Program.open("Extensions", "triggerList");
        Button add = Program.open("Extensions", "addChannelButton");
        // The extension must report at least two parameters for the two triggers below.
        Program.waitFor("the extension's trigger parameters", () -> extension.extensionTriggerParameters.size() >= 2);
        // the host's commands come from its getExecutorCommands (the Inputs screen's stand-in methods)
        for (int i = 0; i < 50 && Program.fx(() -> host.commandList.size() < 2); i++) {
            Thread.sleep(100);
        }
        assertTrue(Program.fx(() -> host.commandList.size() >= 2), "the host gives executor commands to map to");
        String first = Program.fx(() -> host.commandList.get(0));
        String second = Program.fx(() -> host.commandList.get(1));
        String button1 = Program.fx(() -> extension.extensionTriggerParameters.get(0));
        String button2 = Program.fx(() -> extension.extensionTriggerParameters.get(1));

        Program.run(add::fire);
        // The first add maps button1 to the first command; the second adds button2, also with the
        // first command.
        Program.waitFor("one trigger", () -> shown(list).equals(Map.of(button1, first)));
        Program.run(add::fire);
        Program.waitFor("two triggers", () -> shown(list).equals(Map.of(button1, first, button2, first)));

        // inCell returns null until the row is built, so the lookup and the change are retried
        // inside waitFor, and the value is set only once the combo box exists.
        Program.waitFor("the row of " + button1, () -> {
            ComboBox<String> command = inCell(list, button1, "#commandSelector");
            if (command != null) {
                command.setValue(second);
            }
            return command != null;
        });
        Program.waitFor("the changed trigger", () -> shown(list).equals(Map.of(button1, second, button2, first)));

        Program.waitFor("the row of " + button2, () -> {
            Node delete = inCell(list, button2, "#deleteButton");
            if (delete != null) {
                // The delete control is a node that reacts to mouse clicks, so a synthetic single
                // primary-button click is fired at it.
                Event.fireEvent(delete, new MouseEvent(MouseEvent.MOUSE_CLICKED,
                        0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null));
            }
            return delete != null;
        });
        // Only button1 remains, still mapped to the second command.
        Program.waitFor("one trigger left", () -> shown(list).equals(Map.of(button1, second)));
    }

    @Test
    @Order(4)
    void disconnectTheExtension() throws Exception {
        // Connects the extension if needed and selects it, so its triggers are shown when it is
        // disconnected.
        TableView<ManimaExtension> table = selectTheExtension();
        ListView<ExtensionTrigger> list = Program.open("Extensions", "triggerList");
        Button add = Program.open("Extensions", "addChannelButton");
        // An enabled add button shows the extension's trigger list is ready.
        Program.waitFor("its trigger list", () -> !add.isDisable());
        // what the FX thread throws while the host's extension list is read again and the extension goes
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Read on the FX thread; getUncaughtExceptionHandler falls back to the thread group, so it
        // is never null here.
        Thread.UncaughtExceptionHandler handler = Program.fx(() -> Thread.currentThread().getUncaughtExceptionHandler());
        // Records each exception from the FX thread and passes it on, so the usual reporting still
        // happens.
        Program.run(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            thrown.add(e);
            handler.uncaughtException(thread, e);
        }));

        DeRegisterExtensionWizard wizard = menu("Disconnect Extension", DeRegisterExtensionWizard.class);
        Program.run(() -> radio(wizard, Program.EXTENSION_MAC).fire());
        Program.run(() -> button(wizard, "_Finish").fire());

        // Checked in turn: the host's list, then the Scanner, then the tab, each waited for.
        Program.waitFor("a host without extensions", () -> host.extensions.isEmpty());
        TreeTableView<Scannercontroller.ScannerEntry> scanner = Program.open("Scanner", "scanner_table");
        Program.waitFor("no child row", () -> childRows(scanner).isEmpty());
        Program.open("Extensions", "extension_table");
        // the triggers of the extension that was selected go with it
        Program.waitFor("an empty Extensions tab", () -> table.getItems().isEmpty() && list.getItems().isEmpty() && add.isDisable());
        // The previous handler goes back before the assertion, so a failure does not leave the
        // recorder on the shared FX thread.
        Program.run(() -> Thread.currentThread().setUncaughtExceptionHandler(handler));
        // no trigger row was built without its extension
        assertEquals(List.of(), thrown);
    }

    /** Connects the extension, selects the host and clicks the extension's row in the Extensions tab. */
    private static TableView<ManimaExtension> selectTheExtension() throws Exception {
        connected();
        Program.select(Program.HOST_MAC);
        TableView<ManimaExtension> table = Program.open("Extensions", "extension_table");
        Program.waitFor("the extension in the table", () -> table.getItems().size() == 1);
        // Selecting the row makes the trigger list below belong to this extension.
        Program.run(() -> table.getSelectionModel().select(0));
        return table;
    }

    /** Connects the extension through the wizard unless it is connected already. */
    private static void connected() throws Exception {
        // Read on the FX thread; nothing happens when an extension is already there.
        if (Program.fx(() -> host.extensions.isEmpty())) {
            RegisterExtensionWizard wizard = menu("Connect Extension", RegisterExtensionWizard.class);
            Program.run(() -> radio(wizard, Program.EXTENSION_MAC).fire());
            Program.run(() -> button(wizard, "_Next").fire());
            Program.run(() -> radio(wizard, "FULL").fire());
            Program.run(() -> button(wizard, "_Finish").fire());
            Program.waitFor("the extension on the host", () -> host.extensions.size() == 1);
        }
    }

    /** Clicks the host row's "⋮" button in the Scanner, then the menu entry; gives the wizard it opens. */
    private static <W extends Wizard> W menu(String entry, Class<W> type) throws Exception {
        TreeTableView<Scannercontroller.ScannerEntry> scanner = Program.open("Scanner", "scanner_table");
        // Polls until the host's row is rendered; every .jfx-button in that row is fired, which
        // opens its menu.
        Program.waitFor("the host row's menu", () -> {
            for (Node node : scanner.lookupAll(".tree-table-row-cell")) {
                TreeTableRow<?> row = (TreeTableRow<?>) node;
                if (row.getItem() instanceof Scannercontroller.ScannerEntry
                        && ((Scannercontroller.ScannerEntry) row.getItem()).manimaInterface.get() == host) {
                    row.lookupAll(".jfx-button").forEach(button -> ((Button) button).fire());
                    return true;
                }
            }
            return false;
        });
        Program.waitFor("the menu entry " + entry, () -> {
            // The menu is a popup window, so all showing popups are searched for a button with
            // exactly the entry's text.
            for (Window window : Window.getWindows()) {
                if (window instanceof PopupWindow && window.isShowing()) {
                    for (Node button : window.getScene().getRoot().lookupAll(".jfx-button")) {
                        if (entry.equals(((Button) button).getText())) {
                            ((Button) button).fire();
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        // The wizard is added to the root node; reduce keeps the last match, so a newer wizard of
        // the same type wins, and none at all throws.
        return Program.fx(() -> Main.getRootNode().getChildren().stream().filter(type::isInstance).map(type::cast)
                .reduce((older, newer) -> newer).orElseThrow());
    }

    private static Button button(Wizard wizard, String text) {
        // Text is compared as stored, mnemonic underscore included, as in "_Next" and "_Finish"; a
        // missing button throws.
        return (Button) wizard.lookupAll(".button").stream().filter(node -> text.equals(((Button) node).getText())).findFirst().orElseThrow();
    }

    private static RadioButton radio(Wizard wizard, String textStart) {
        // Only visible radios in a scene count, so hidden pages are skipped; null when none
        // matches, which connectOffersNoExtensionThatIsConnectedAlready asserts.
        return (RadioButton) wizard.lookupAll(".radio-button").stream()
                .filter(node -> node.isVisible() && node.getScene() != null && ((RadioButton) node).getText().startsWith(textStart))
                .findFirst().orElse(null);
    }

    /** The devices shown as child rows of the host in the Scanner. */
    private static List<ManimaInterface> childRows(TreeTableView<Scannercontroller.ScannerEntry> scanner) {
        List<ManimaInterface> children = new ArrayList<>();
        // Only top-level items whose entry is the host are searched, and devices compare by
        // reference.
        for (TreeItem<Scannercontroller.ScannerEntry> item : scanner.getRoot().getChildren()) {
            if (item.getValue().manimaInterface.get() == host) {
                item.getChildren().forEach(child -> children.add(child.getValue().manimaInterface.get()));
            }
        }
        return children;
    }

    /** What the trigger list shows: parameter → command, one entry per row. */
    private static Map<String, String> shown(ListView<ExtensionTrigger> list) {
        // A TreeMap, so the comparison with Map.of ignores row order; rows with the same parameter
        // collapse into one entry.
        Map<String, String> rows = new TreeMap<>();
        for (Node node : list.lookupAll(".list-cell")) {
            ListCell<?> cell = (ListCell<?>) node;
            if (cell.getItem() != null && cell.getGraphic() != null) {
                // Appending "" turns a null value into the text "null" instead of failing.
                rows.put(((ComboBox<?>) cell.getGraphic().lookup("#triggerSelector")).getValue() + "",
                        ((ComboBox<?>) cell.getGraphic().lookup("#commandSelector")).getValue() + "");
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private <T extends Node> T inCell(ListView<ExtensionTrigger> list, String parameter, String id) {
        for (Node node : list.lookupAll(".list-cell")) {
            ListCell<?> cell = (ListCell<?>) node;
            // The first cell whose parameter selector holds this parameter; null when no such row
            // is built yet.
            if (cell.getGraphic() != null && parameter.equals(((ComboBox<?>) cell.getGraphic().lookup("#triggerSelector")).getValue())) {
                return (T) cell.getGraphic().lookup(id);
            }
        }
        return null;
    }
}
