/*
 * Drives the host's parameter views through their controls and checks the values, handlers and
 * login state that the device reports. category opens a category and returns its content. cell and
 * shownCell find a row's cell by column id, scrolling the table when the row is off screen. all
 * searches a node tree recursively, and control, button, trash and texts are built on it. Each
 * test starts the program and selects the host, and each leaves on the Scanner tab.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXSlider;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.FailureHandler;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaParameter;
import com.mirivik.configurator.manima.Scene;
import com.mirivik.configurator.wizard.dialog.DialogWizard;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The host's parameter tabs (jobs 38, 39), action handlers (40, 41) and login at a user level (6), driven through the views.
 */
class ParametersTest {
    /**
     * Set again before every test by selectHost.
     */
    private ManimaInterface host;

    @BeforeEach
    void selectHost() throws Exception {
        // Runs before every test rather than once per class, so each test starts from
        // Program.start and a selected host.
        Program.start();
        host = Program.select(Program.HOST_MAC);
    }

    /** Back on the Scanner tab: an open parameter category polls the device and repaints its table every 1.5 s. */
    @AfterEach
    void leaveTheParameterTabs() throws Exception {
        Program.open("Scanner", "scanner_table");
    }

    @Test
    void eachTypeOfParameterIsEditedOnTheDeviceAndALetterCannotBeTypedInAnIntField() throws Exception {
        Node temperature = category("Sensors", "Temperature", "Alarm threshold");
        // The reading has to arrive before anything is edited, so the category holds the device's
        // values.
        waitValue("the reading", "Temperature", 23.5f);
        Program.run(() -> control(temperature, "Alarm threshold", TextField.class).setText("62.5"));
        waitValue("the new threshold", "Alarm threshold", 62.5f);

        Node fan = category("Sensors", "Fan", "Fan speed");
        assertEquals("rpm", Program.fx(() -> parameter("Fan speed").unit));
        TextField speed = Program.fx(() -> control(fan, "Fan speed", TextField.class));
        // The letter in "15a00" is removed as it is typed, leaving 1500, which is both shown and
        // sent.
        Program.run(() -> speed.setText("15a00"));
        assertEquals("1500", Program.fx(speed::getText));
        waitValue("the new fan speed", "Fan speed", 1500);
        Program.run(() -> control(fan, "Fan enabled", JFXToggleButton.class).setSelected(false));
        waitValue("the fan switched off", "Fan enabled", false);

        Node outputs = category("Sensors", "Outputs", "Standby scene");
        // Switches on the third toggle (index 2) of the Active outputs cell.
        Program.run(() -> all(cell(outputs, "Active outputs"), JFXToggleButton.class).get(2).setSelected(true));
        Program.run(() -> control(outputs, "Power mode", JFXComboBox.class).getSelectionModel().select("Boost"));
        Program.run(() -> control(outputs, "Location", TextField.class).setText("Stage right"));
        Program.run(() -> control(outputs, "Standby scene", JFXSlider.class).setValue(200));
        waitValue("the new power mode", "Power mode", "Boost");
        waitValue("the new location", "Location", "Stage right");
        // The value of Standby scene is a Scene object, and the check looks at its first level
        // only.
        Program.waitFor("the new scene", () -> ((Scene) parameter("Standby scene").Value.get().getValue()).Values.get(0) == 200);

        // the outputs toggle changes the shown value in place: read the category again to see the device's
        category("Sensors", "Fan", "Fan speed");
        // Changing to another category and back reads Outputs again, so the list checked below is
        // the device's value, with index 2 now true.
        category("Sensors", "Outputs", "Active outputs");
        waitValue("the outputs read again", "Active outputs", List.of(true, true, true, false));
        waitValue("the power mode read again", "Power mode", "Boost");
    }

    @Test
    void aNumberFieldEmptiedOrHalfTypedSendsNothingAndThenTheNumberTyped() throws Exception {
        Node fan = category("Sensors", "Fan", "Fan speed");
        // Each text is typed in turn, and only the last one, 1300, is expected to reach the
        // device. 99999999999 is above the int maximum.
        for (String text : new String[]{"", "-", "1-2", "99999999999", "1300"}) {
            assertEquals(List.of(), Program.thrownBy(() -> control(fan, "Fan speed", TextField.class).setText(text)), text);
        }
        waitValue("the fan speed typed last", "Fan speed", 1300);
        Node temperature = category("Sensors", "Temperature", "Alarm threshold");
        // The comma in "61,5" is taken as a decimal mark, which gives 61.5.
        for (String text : new String[]{"", "-", ".", "+,", "61,5"}) {
            assertEquals(List.of(), Program.thrownBy(() -> control(temperature, "Alarm threshold", TextField.class).setText(text)), text);
        }
        waitValue("the threshold typed last", "Alarm threshold", 61.5f);
    }

    @Test
    void aValueTypedRightBeforeLeavingItsCategoryIsStillSent() throws Exception {
        Node fan = category("Sensors", "Fan", "Fan speed");
        // The category is left right after typing, and the value is checked only after coming
        // back.
        Program.run(() -> control(fan, "Fan speed", TextField.class).setText("1400"));
        category("Sensors", "Temperature", "Temperature");
        category("Sensors", "Fan", "Fan speed");
        waitValue("the fan speed typed", "Fan speed", 1400);
    }

    @Test
    void aSceneChangedOnTheDeviceIsShownWithoutBeingWrittenBack() throws Exception {
        Node outputs = category("Sensors", "Outputs", "Standby scene");
        // The log size is recorded first so the check at the end looks only at entries after this
        // point.
        int before = Program.fx(host.log::size);
        // another configurator on the network sets two levels of the scene
        try (DatagramSocket other = new DatagramSocket()) {
            byte[] request = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"setParameter\",\"params\":{\"Name\":\"Standby scene\",\"Value\":{\"Values\":[10,20,255,0]}}}"
                    .getBytes(StandardCharsets.UTF_8);
            // The request is sent from a separate socket, so it comes from outside the program.
            other.send(new DatagramPacket(request, request.length, host.getIp(), 6512));
        }
        // distinct is used because all can reach a slider both as a child and as a Labeled
        // graphic, and so can return it twice.
        Program.waitFor("the new levels shown", () -> all(cell(outputs, "Standby scene"), JFXSlider.class).stream().distinct()
                .map(slider -> (int) slider.getValue()).collect(Collectors.toList()).equals(List.of(10, 20, 255, 0)));
        int shown = Program.fx(host.log::size);
        // Waiting for the next getParameterList after the levels are shown gives any write-back
        // time to appear in the log before the check.
        Program.waitFor("the next poll", () -> host.log.stream().skip(shown).anyMatch(entry -> entry.contents.contains("getParameterList")));
        // no scene set while the sliders took the new levels one by one
        assertEquals(List.of(), Program.fx(() -> host.log.stream().skip(before).map(entry -> entry.contents)
                .filter(line -> line.contains("setParameter") && !line.contains("[10,20,255,0]")).collect(Collectors.toList())));
    }

    @Test
    void floatingAndRowActionsRunAndTheDialogActionGoesBothWays() throws Exception {
        Node temperature = category("Sensors", "Temperature", "Temperature");
        waitValue("the reading", "Temperature", 23.5f);
        // Resetting the peak has to set it to the current reading of 23.5.
        Program.run(() -> button(temperature, "Reset peak").fire());
        waitValue("the peak reset to the reading", "Peak temperature", 23.5f);

        // The threshold must not already be 60, otherwise Back to default would prove nothing.
        assertNotEquals(60f, Program.fx(() -> parameter("Alarm threshold").Value.get().getValue()));
        Node threshold = category("Sensors", "Temperature", "Alarm threshold");
        Program.run(() -> button(cell(threshold, "Alarm threshold", "parameter_column_failureHandler"), "Back to default").fire());
        waitValue("the default threshold", "Alarm threshold", 60f);

        Node calibrate = category("Sensors", "Temperature", "Temperature");
        Program.run(() -> button(calibrate, "Calibrate").fire());
        DialogWizard dialog = waitDialog(DialogWizard.class, "Step 1 of 2");
        // The type helper clears the field before setting the text.
        Program.run(() -> type((TextField) dialog.lookup("#Offset"), "1.5"));
        Program.run(() -> button(dialog, "Next").fire());
        Program.waitFor("step 2", () -> texts(dialog).stream().anyMatch(t -> t.contains("to 1.5")));
        // Going back and typing 2.5 checks that step 2 shows the new offset and that Apply sends
        // 2.5 rather than 1.5.
        Program.run(() -> button(dialog, "Previous").fire());
        Program.waitFor("step 1 again", () -> dialog.lookup("#Offset") != null);
        Program.run(() -> type((TextField) dialog.lookup("#Offset"), "2.5"));
        Program.run(() -> button(dialog, "Next").fire());
        Program.waitFor("step 2 again", () -> texts(dialog).stream().anyMatch(t -> t.contains("to 2.5")));
        Program.run(() -> button(dialog, "Apply").fire());
        // A dialog that is closed is no longer attached, so its parent is null.
        Program.waitFor("the dialog closed", () -> dialog.getParent() == null);
        // Opening the category again reads the offset from the device.
        category("Sensors", "Temperature", "Calibration offset");
        waitValue("the calibration offset", "Calibration offset", 2.5f);

        // a dialog closed by a click beside it, then the next one (U5)
        Node again = category("Sensors", "Temperature", "Temperature");
        Program.run(() -> button(again, "Calibrate").fire());
        DialogWizard first = waitDialog(DialogWizard.class, "Step 1 of 2");
        // A primary-button press fired at the dialog itself, at 0,0, acts as a click beside the
        // dialog's content.
        Program.run(() -> Event.fireEvent(first, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null)));
        Program.waitFor("the first dialog closed", () -> first.getParent() == null);
        // A dialog has to open again after the one closed by the outside click.
        Program.run(() -> button(again, "Calibrate").fire());
        DialogWizard second = waitDialog(DialogWizard.class, "Step 1 of 2");
        Program.run(() -> button(second, "Cancel").fire());
        Program.waitFor("the second dialog closed", () -> second.getParent() == null);
    }

    @Test
    void handlersWithAndWithoutParametersAreShownAndRemoved() throws Exception {
        Node temperature = category("Sensors", "Temperature", "Temperature");
        Program.run(() -> button(cell(temperature, "Temperature", "parameter_column_failureHandler"), "Set-up new handler").fire());
        JFXDialog wizard = waitDialog(JFXDialog.class, "Select trigger");
        choose(wizard, "Over temperature");
        choose(wizard, "Dim the outputs");
        // Fills in the brightness field, found by its id "Brightness/".
        Program.run(() -> all(wizard, TextField.class).stream().filter(f -> "Brightness/".equals(f.getId())).findFirst().orElseThrow().setText("30"));
        Program.run(() -> button(wizard, "Finish").fire());
        Program.waitFor("the dimming handler", () -> handler("Temperature") != null);
        FailureHandler dimming = Program.fx(() -> handler("Temperature"));
        assertEquals("Over temperature", dimming.failure.name);
        assertEquals("30", dimming.solution.parameters.get(0).currentValue.getAsString());
        // The test enters no delay, yet the handler carries 500.
        assertEquals(500, dimming.preDelay);
        Program.waitFor("the dimming handler shown", () -> texts(cell(temperature, "Temperature", "parameter_column_failureHandler")).containsAll(
                List.of("Trigger : Over temperature", "Dim the outputs", "Brightness : 30")));

        Node fan = category("Sensors", "Fan", "Fan speed");
        Program.run(() -> button(cell(fan, "Fan speed", "parameter_column_failureHandler"), "Set-up new handler").fire());
        JFXDialog second = waitDialog(JFXDialog.class, "Select trigger");
        choose(second, "Fan stalled");
        choose(second, "Dim the outputs");
        // Going back and choosing another action has to drop the parameters of the action chosen
        // first.
        Program.run(() -> button(second, "Previous").fire());
        choose(second, "Switch the outputs off");
        assertFalse(Program.fx(() -> button(second, "Finish").isDisabled()));
        Program.run(() -> button(second, "Finish").fire());
        Program.waitFor("the switch-off handler shown", () -> texts(cell(fan, "Fan speed", "parameter_column_failureHandler")).contains("Switch the outputs off"));
        // the request, as the host's debug line gives it back, carries none of the parameters of the action chosen before
        Callable<String> sent = () -> host.log.stream().map(entry -> entry.contents)
                .filter(line -> line.contains("addFailureHandler") && line.contains("\"failureUserdata\":2")).findFirst().orElse(null);
        Program.waitFor("the switch-off request in the debug lines", () -> sent.call() != null);
        assertTrue(Program.fx(sent).contains("\"parameters\":[]"), Program.fx(sent));

        // The remove button is the one whose graphic is an image, as trash finds it.
        Program.run(() -> trash(cell(fan, "Fan speed", "parameter_column_failureHandler")).fire());
        Program.waitFor("the switch-off handler removed", () -> handler("Fan speed") == null);
        Node temperatureAgain = category("Sensors", "Temperature", "Temperature");
        // After moving back from Fan, the Temperature handler has to be shown again before it can
        // be removed.
        Program.waitFor("the dimming handler again", () -> handler("Temperature") != null);
        Program.run(() -> trash(cell(temperatureAgain, "Temperature", "parameter_column_failureHandler")).fire());
        Program.waitFor("the dimming handler removed", () -> handler("Temperature") == null);
    }

    @Test
    void aGoodCodeLogsInAndShowsTheServiceTabWhileAWrongOrEmptyCodeChangesNothing() throws Exception {
        // A wrong code and then an empty code are entered while nobody is logged in.
        logIn("0000");
        logIn("");
        Thread.sleep(2500); // a wrong code gets result null: nothing to wait for
        assertNull(Program.fx(() -> host.currentUser.get()));
        assertFalse(Program.fx(() -> Main.getRootNode().lookup("#header_user").isVisible()));
        // Without a login the Service tab must not exist.
        assertNull(Program.fx(() -> Program.tab("Service")));

        logIn("4711");
        Program.waitFor("the user in the header", () -> "(Technician)".equals(((Text) Main.getRootNode().lookup("#header_user")).getText()));
        Node maintenance = category("Service", "Maintenance", "Service interval");
        Program.run(() -> control(maintenance, "Service interval", TextField.class).setText("2500"));
        waitValue("the new service interval", "Service interval", 2500);
        category("Sensors", "Outputs", "Max current");
        // After login, Max current has to become mutable.
        Program.waitFor("Max current changeable", () -> parameter("Max current") != null && parameter("Max current").Value.get().mutable);

        // An empty code while logged in logs out and removes the Service tab.
        logIn("");
        Program.waitFor("logged out", () -> host.currentUser.get() == null && Program.tab("Service") == null);
    }

    /** Opens a category of a device tab, as clicks on both do, and gives its content once its table shows that row. */
    private static Node category(String tab, String category, String row) throws Exception {
        TabPane categories = Program.open(tab, "tabPane");
        // The category tabs may be built after the device tab opens, so the wait comes before the
        // tab is picked by its text.
        Program.waitFor("the " + category + " category", () -> categories.getTabs().stream().anyMatch(t -> t.getText().equals(category)));
        Node content = Program.fx(() -> {
            Tab chosen = categories.getTabs().stream().filter(t -> t.getText().equals(category)).findFirst().orElseThrow();
            categories.getSelectionModel().select(chosen);
            return chosen.getContent();
        });
        // The content is handed back only once the table shows this row's value cell.
        Program.waitFor("the row " + row, () -> cell(content, row) != null);
        return content;
    }

    private static ManimaParameter parameter(String name) {
        // Looks the parameter up by name on the host device and gives null when there is none.
        return Program.device(Program.HOST_MAC).parameters.stream().filter(p -> p.Name.equals(name)).findFirst().orElse(null);
    }

    private static void waitValue(String what, String name, Object value) throws Exception {
        // The comparison uses equals, so the boxed type must match: 23.5f matches a Float and 1500
        // an Integer, but 1500L would never match.
        Program.waitFor(what, () -> parameter(name) != null && value.equals(parameter(name).Value.get().getValue()));
    }

    private static FailureHandler handler(String name) {
        ManimaParameter parameter = parameter(name);
        // Only the first handler of the parameter is returned, and null when the parameter or its
        // handlers are missing.
        return parameter == null || parameter.failureHanders.isEmpty() ? null : parameter.failureHanders.get(0);
    }

    private static TableCell<?, ?> cell(Node content, String name) {
        return cell(content, name, "parameter_column_value");
    }

    /** The table cell of that parameter's row in that column, scrolled into view when it has none. */
    private static TableCell<?, ?> cell(Node content, String name, String column) {
        // When the row is not on screen, the table scrolls to it and lays out so its cells exist.
        // The result is null if there is still no cell or no such parameter.
        TableView<?> table = (TableView<?>) content.lookup("#parameter_table");
        TableCell<?, ?> cell = shownCell(table, name, column);
        if (cell == null) {
            table.getItems().stream().filter(p -> ((ManimaParameter) p).Name.equals(name)).findFirst().ifPresent(p -> table.scrollTo(table.getItems().indexOf(p)));
            table.layout();
            cell = shownCell(table, name, column);
        }
        return cell;
    }

    private static TableCell<?, ?> shownCell(TableView<?> table, String name, String column) {
        for (Node node : table.lookupAll(".table-cell")) {
            TableCell<?, ?> cell = (TableCell<?, ?>) node;
            // A cell matches when its column id is the one asked for and its row's item is a
            // ManimaParameter with this name.
            if (cell.getTableColumn() != null && column.equals(cell.getTableColumn().getId()) && cell.getTableRow() != null
                    && cell.getTableRow().getItem() instanceof ManimaParameter && ((ManimaParameter) cell.getTableRow().getItem()).Name.equals(name)) {
                return cell;
            }
        }
        return null;
    }

    private static <T> T control(Node content, String name, Class<T> type) {
        // Takes the first control of that type in the row's value cell. If there is none, get(0)
        // throws IndexOutOfBoundsException.
        return all(cell(content, name), type).get(0);
    }

    private static <T> List<T> all(Node root, Class<T> type) {
        // A depth-first search that includes the root itself, so a node of the wanted type is
        // found even when it is the cell.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Parent) {
            ((Parent) root).getChildrenUnmodifiable().forEach(child -> found.addAll(all(child, type)));
        }
        // The graphic of a Labeled is searched too. When that graphic is also a child, it and its
        // contents are found twice.
        if (root instanceof Labeled && ((Labeled) root).getGraphic() != null) {
            found.addAll(all(((Labeled) root).getGraphic(), type));
        }
        return found;
    }

    /** A button by its text or the text of its label, mnemonic marks left out. */
    private static ButtonBase button(Node root, String text) {
        // Mnemonic underscores are removed before comparing, so "_Next" matches Next. Buttons
        // whose label is a Label graphic match on that label's text. The first match wins, and
        // orElseThrow fails when there is none.
        return all(root, ButtonBase.class).stream().filter(b -> b.getText().replace("_", "").equals(text)
                || b.getGraphic() instanceof Label && ((Label) b.getGraphic()).getText().equals(text)).findFirst().orElseThrow();
    }

    /** The remove button of a handler: the one showing only the trash image. */
    private static ButtonBase trash(Node root) {
        return all(root, ButtonBase.class).stream().filter(b -> b.getGraphic() instanceof ImageView).findFirst().orElseThrow();
    }

    private static List<String> texts(Node root) {
        List<String> texts = new ArrayList<>();
        // The texts of Labeled nodes come first and then those of Text nodes. Entries can be null,
        // which is why waitDialog checks for null.
        all(root, Labeled.class).forEach(l -> texts.add(l.getText()));
        all(root, Text.class).forEach(t -> texts.add(t.getText()));
        return texts;
    }

    /** The open dialog of that kind that shows this text. */
    private static <T extends JFXDialog> T waitDialog(Class<T> type, String text) throws Exception {
        // Only direct children of the root node are searched. The wait and the lookup that follows
        // use the same callable, so the dialog returned is the one the wait found.
        Callable<T> open = () -> Main.getRootNode().getChildren().stream().filter(type::isInstance).map(type::cast)
                .filter(d -> texts(d).stream().anyMatch(t -> t != null && t.contains(text))).findFirst().orElse(null);
        Program.waitFor("a dialog showing " + text, () -> open.call() != null);
        return Program.fx(open);
    }

    /** Picks an option of a wizard page, as a click on it does, and goes on with Next. */
    private static void choose(JFXDialog wizard, String option) throws Exception {
        // The wizard page may still be loading, so the option is waited for before it is selected.
        Program.waitFor("the option " + option, () -> all(wizard, JFXRadioButton.class).stream().anyMatch(r -> r.getText().equals(option)));
        Program.run(() -> all(wizard, JFXRadioButton.class).stream().filter(r -> r.getText().equals(option)).findFirst().orElseThrow().setSelected(true));
        Program.run(() -> button(wizard, "Next").fire());
    }

    /** Empties a field and types the text; the dialog's number filter checks each typed part against the text already there. */
    private static void type(TextField field, String text) {
        field.clear();
        field.setText(text);
    }

    /** Enters a code in the header's login dialog, as a click on the login icon, typing and Ok do. */
    private static void logIn(String code) throws Exception {
        // The login icon's mouse handler is called directly with a null event.
        Program.run(() -> Main.getRootNode().lookup("#loginIcon").getOnMouseClicked().handle(null));
        JFXDialog dialog = waitDialog(JFXDialog.class, "Enter password");
        Program.run(() -> all(dialog, TextField.class).get(0).setText(code));
        Program.run(() -> button(dialog, "Ok").fire());
        // Waiting for this dialog to close means the next logIn finds a new dialog rather than
        // this one.
        Program.waitFor("the login dialog closed", () -> dialog.getParent() == null);
    }
}
