/*
 * Exercises the Segments sub-tab of Led output by driving its create, edit, set-effect, renumber
 * and remove controls as a user would, then checking the segments the device sends back into the
 * table. The @BeforeAll step starts the program once, selects the host device and keeps the
 * segment table and create button in static fields that every test shares. Each UI action runs on
 * the FX thread through run or fx. waitFor polls until the device's answer shows, because changes
 * reach the table asynchronously. Each test that creates a segment also removes it, and @AfterEach
 * closes any wizard still open.
 */
package com.mirivik.configurator.controllers;

import static com.mirivik.configurator.controllers.Program.fx;
import static com.mirivik.configurator.controllers.Program.run;
import static com.mirivik.configurator.controllers.Program.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.ManimaSegment;
import com.mirivik.configurator.manima.SegmentEffect;
import com.mirivik.configurator.manima.SegmentEffectParameter;
import com.mirivik.configurator.wizard.Wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Led output › Segments: the wizards driven through their controls against the stand-in host.
 */
class SegmentsTest {
    /**
     * The host device chosen at start-up. Its segments list is the very list the table shows, and
     * remove deletes through it directly rather than through the row buttons.
     */
    private static ManimaInterface device;
    /**
     * Looked up once by id in the Segments tab content and shared by all tests.
     */
    private static TableView<ManimaSegment> table;
    private static Button createButton;

    /**
     * Runs once for the class. It selects the Segments sub-tab by its title and looks up the table
     * and create button by id inside its content, all on the FX thread. lookup returns a plain
     * Node, hence the unchecked casts.
     */
    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        Program.start();
        device = Program.select(Program.HOST_MAC);
        TabPane tabs = Program.open("Led output", "tabPane");
        Node view = fx(() -> {
            Tab segments = tabs.getTabs().stream().filter(tab -> "Segments".equals(tab.getText())).findFirst().orElseThrow();
            tabs.getSelectionModel().select(segments);
            return segments.getContent();
        });
        table = fx(() -> (TableView<ManimaSegment>) view.lookup("#segment_table"));
        createButton = fx(() -> (Button) view.lookup("#createSegmentButton"));
    }

    /**
     * Closes every wizard on the root, so that the next test's wizard() lookup starts from none.
     * The wizards are first copied into a list, so close never runs while the root's children are
     * being streamed.
     */
    @AfterEach
    void closeWizards() throws Exception {
        run(() -> Main.getRootNode().getChildren().stream().filter(node -> node instanceof Wizard)
                .collect(Collectors.toList()).forEach(node -> ((Wizard) node).close()));
    }

    @Test
    void createsTwoSegmentsOnDifferentPortsAsTheDeviceReturnsThem() throws Exception {
        // Strobe gets its Random check box ticked and its Duty parameter marked as controlled by
        // triggers. Rate is left uncontrolled, which the asserts below check.
        ManimaSegment strobe = create("200", "30", "2", "Strobe", Map.of("Rate", "9", "Duty", "0.4"), "Random", "Duty");
        // Solid colour on typed port 3 from LED 1, with no check box or controlled parameter.
        // Green is never typed.
        ManimaSegment solid = create("1", "12", "3", "Solid colour", Map.of("Blue", "77", "Brightness", "0.6"), null, null);

        // typed 1-based, stored 0-based
        assertEquals(1, strobe.Port);
        // Start LED 200 comes back as 199, and port 2 as 1 above. Length is a count, so 30 stays
        // 30.
        assertEquals(199, strobe.StartLed);
        assertEquals(30, strobe.Length);
        assertEquals("Strobe", strobe.DefaultEffect.Name);
        // Rate must come back as the integer 9 and Duty as the float 0.4f, so each parameter keeps
        // its type through the device.
        assertEquals(9, param(strobe.DefaultEffect, "Rate").Value.getValue());
        assertEquals(0.4f, param(strobe.DefaultEffect, "Duty").Value.getValue());
        assertTrue(param(strobe.DefaultEffect, "Duty").controllable);
        assertFalse(param(strobe.DefaultEffect, "Rate").controllable);
        // Random is a boolean set by the ticked check box, not a typed value.
        assertEquals(true, param(strobe.DefaultEffect, "Random").Value.getValue());
        assertEquals("Strobe", strobe.CurrentEffect.Name);

        // Typed port 3 and start LED 1 give 2 and 0.
        assertEquals(2, solid.Port);
        assertEquals(0, solid.StartLed);
        assertEquals(77, param(solid.DefaultEffect, "Blue").Value.getValue());
        // Green was never typed in the wizard, so 120 is the value it carries without any input.
        assertEquals(120, param(solid.DefaultEffect, "Green").Value.getValue());
        assertEquals(0.6f, param(solid.DefaultEffect, "Brightness").Value.getValue());
        // This checks identity, not equality: the table's items are the device's own segment list.
        assertTrue(fx(() -> table.getItems() == device.segments));

        // Removed through the device, so later tests find the table as before.
        remove(strobe);
        remove(solid);
    }

    @Test
    void editsLengthAndDefaultParametersAndKeepsControlledFlags() throws Exception {
        // Speed is marked as controlled at creation, and the edit below must keep that flag.
        ManimaSegment segment = create("300", "20", "4", "Rainbow", Map.of("Speed", "1.5"), null, "Speed");

        // Opens the edit wizard from the segment's row. The wizard shows the stored 0-based values
        // converted back to what was typed.
        rowButton(segment.SegmentId, "edit segment");
        assertEquals("300", text("Start led"));
        assertEquals("4", text("Port"));
        // Only the length changes on the first page. Start 300 and port 4 must still be stored as
        // 299 and 3.
        replace(field("Length"), "45");
        click("_Next");
        // The effect page opens with the current default effect already selected, so no pick is
        // needed before Next.
        waitFor("Rainbow chosen", () -> radio("Rainbow") != null && radio("Rainbow").isSelected());
        click("_Next");
        // The controlled flag set at creation shows on the parameter page before anything is
        // touched.
        assertTrue(fx(() -> toggle("Speed").isSelected()));
        // Width was never typed at creation. Setting it here checks that an edited parameter
        // reaches the device alongside the kept ones.
        replace(field("Width"), "25");
        click("_Finish");

        // Waits for the row with the new length, because the table holds the old segment until the
        // device answers.
        ManimaSegment edited = segment(segment.SegmentId, s -> s.Length == 45);
        assertEquals(299, edited.StartLed);
        assertEquals(3, edited.Port);
        assertEquals(25, param(edited.DefaultEffect, "Width").Value.getValue());
        assertEquals(1.5f, param(edited.DefaultEffect, "Speed").Value.getValue());
        assertTrue(param(edited.DefaultEffect, "Speed").controllable);
        remove(edited);
    }

    @Test
    void setsAnotherRunningEffectAndKeepsTheDefault() throws Exception {
        // With an empty map, Solid colour keeps whatever values its parameter page starts with.
        ManimaSegment segment = create("400", "10", "1", "Solid colour", Map.of(), null, null);

        // The set-effect wizard opens on the effect choice, so pick is the first step and the
        // parameter page follows.
        rowButton(segment.SegmentId, "set effect");
        pick("Strobe");
        replace(field("Rate"), "3");
        // Ticks Random by firing the check box, as a click does.
        run(() -> ((JFXCheckBox) node("Random")).fire());
        click("_Finish");

        // The wait is for CurrentEffect to become Strobe, which is the change made here.
        // DefaultEffect is checked below to stay Solid colour.
        ManimaSegment changed = segment(segment.SegmentId, s -> s.CurrentEffect != null && s.CurrentEffect.Name.equals("Strobe"));
        assertEquals(3, param(changed.CurrentEffect, "Rate").Value.getValue());
        assertEquals(true, param(changed.CurrentEffect, "Random").Value.getValue());
        assertEquals("Solid colour", changed.DefaultEffect.Name);
        remove(changed);
    }

    @Test
    void renumbersASegment() throws Exception {
        ManimaSegment segment = create("500", "5", "2", "Off", Map.of(), null, null);
        // The new id is one hundred above the highest id in the table, so no shown segment has it.
        // For example, ids 3 and 7 give 107.
        int newId = fx(() -> table.getItems().stream().mapToInt(s -> s.SegmentId).max().getAsInt()) + 100;

        rowButton(segment.SegmentId, "edit segment ID");
        TextField field = field("new");
        // The id field opens holding the segment's current id.
        assertEquals(String.valueOf(segment.SegmentId), fx(field::getText));
        // Clearing the field must disable Finish, so an empty id can't be submitted.
        run(field::clear);
        assertTrue(fx(() -> button("_Finish").isDisable()));
        type(field, String.valueOf(newId));
        click("_Finish");

        // Waits for the new id first, then separately for the old id to leave, so the test can't
        // pass while both are listed.
        ManimaSegment renumbered = segment(newId, s -> true);
        waitFor("the old id to go", () -> table.getItems().stream().noneMatch(s -> s.SegmentId.equals(segment.SegmentId)));
        // Renumbering keeps the segment's data: typed 500 is still stored as 499.
        assertEquals(499, renumbered.StartLed);
        remove(renumbered);
    }

    @Test
    void deletesASegment() throws Exception {
        ManimaSegment segment = create("600", "5", "3", "Off", Map.of(), null, null);

        // rowButton does not wait for a wizard after this button, so only the removal itself is
        // awaited.
        rowButton(segment.SegmentId, "remove segment");

        waitFor("the segment to go", () -> table.getItems().stream().noneMatch(s -> s.SegmentId.equals(segment.SegmentId)));
    }

    @Test
    void scrollingOverTheTableWithNoSegmentsThrowsNothing() throws Exception {
        // The ids are collected into a list first, so removing segments doesn't change what the
        // loop walks. Each removal is awaited before the next, so every row button is looked for
        // in an up-to-date table.
        for (int id : fx(() -> table.getItems().stream().map(s -> s.SegmentId).collect(Collectors.toList()))) {
            rowButton(id, "remove segment");
            waitFor("segment " + id + " to go", () -> table.getItems().stream().noneMatch(s -> s.SegmentId == id));
        }
        // With the table empty, a vertical scroll of -40 is fired over it. The test only requires
        // that handling the event completes.
        run(() -> table.fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 10, 10, 10, 10, false, false, false, false, false, false,
                0, -40, 0, -40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
    }

    @Test
    void emptyFieldsKeepNextAndFinishDisabledAndNumberFieldsRefuseLetters() throws Exception {
        // The count before, used to show that Cancel adds nothing.
        int count = fx(() -> table.getItems().size());
        run(createButton::fire);
        waitFor("the wizard", () -> wizard() != null);
        // With all three fields empty, Next starts disabled.
        assertTrue(fx(() -> button("_Next").isDisable()));
        // The number formatter keeps only digits: 1a2 leaves 12, and -5 leaves 5 because the minus
        // sign is refused.
        type(field("Start led"), "1a2");
        type(field("Length"), "-5");
        assertEquals("12", text("Start led"));
        assertEquals("5", text("Length"));
        // Port is still empty, so Next stays disabled.
        assertTrue(fx(() -> button("_Next").isDisable()));
        // x is dropped and 1 kept, which fills the last required field.
        type(field("Port"), "x1");
        assertFalse(fx(() -> button("_Next").isDisable()));
        click("_Next");
        // No effect is chosen yet on the effect page, so Next stays disabled until pick selects
        // one.
        assertTrue(fx(() -> button("_Next").isDisable()));
        pick("Strobe");

        TextField rate = field("Rate");
        // An empty parameter field must disable Finish.
        run(rate::clear);
        assertTrue(fx(() -> button("_Finish").isDisable()));
        // b is refused and 4 kept, so Finish is enabled again.
        type(rate, "b4");
        assertEquals("4", fx(rate::getText));
        assertFalse(fx(() -> button("_Finish").isDisable()));
        TextField duty = field("Duty");
        run(duty::clear);
        // Traced from the expected text: the leading dot is refused, 0 and . give 0., 5 gives 0.5,
        // the second dot and x are refused, and 1 gives 0.51.
        type(duty, ".0.5.x1");
        assertEquals("0.51", fx(duty::getText));

        // Cancel must send nothing, so the count must match the one taken before the wizard
        // opened.
        click("Cancel");
        waitFor("the wizard to close", () -> wizard() == null);
        assertEquals(count, fx(() -> table.getItems().size()));
    }

    // --- driving the wizards ---

    /** Creates a segment through the create wizard and gives it as the device returned it. */
    private static ManimaSegment create(String startLed, String length, String port, String effect, Map<String, String> values,
                                        String check, String controlled) throws Exception {
        // The ids present before the wizard opens. The new segment is found as an id not among
        // them, so only one segment may be created at a time.
        Set<Integer> before = fx(() -> table.getItems().stream().map(s -> s.SegmentId).collect(Collectors.toSet()));
        run(createButton::fire);
        waitFor("the wizard", () -> wizard() != null);
        // Fields are typed key by key, so the wizard's formatters see the input as if it came from
        // a keyboard.
        type(field("Start led"), startLed);
        type(field("Length"), length);
        type(field("Port"), port);
        click("_Next");
        pick(effect);
        // replace selects the old text first, so each value overwrites the parameter's starting
        // value instead of being appended to it.
        for (Map.Entry<String, String> value : values.entrySet()) {
            replace(field(value.getKey()), value.getValue());
        }
        // check names the id of a check box to tick, and controlled names a parameter whose
        // trigger toggle is flipped. null skips either step.
        if (check != null) {
            run(() -> ((JFXCheckBox) node(check)).fire());
        }
        if (controlled != null) {
            run(() -> toggle(controlled).fire());
        }
        click("_Finish");
        // The wizard must close before the table is searched. The device's answer must then add an
        // id that wasn't there before.
        waitFor("the wizard to close", () -> wizard() == null);
        waitFor("the new segment", () -> table.getItems().stream().anyMatch(s -> !before.contains(s.SegmentId)));
        return fx(() -> table.getItems().stream().filter(s -> !before.contains(s.SegmentId)).findFirst().orElseThrow());
    }

    /**
     * Deletes through the device, not the row button, and waits until the table drops the id.
     */
    private static void remove(ManimaSegment segment) throws Exception {
        device.removeSegment(segment);
        waitFor("segment " + segment.SegmentId + " removed", () -> table.getItems().stream().noneMatch(s -> s.SegmentId.equals(segment.SegmentId)));
    }

    /** The table's segment with this id once it meets the condition. */
    private static ManimaSegment segment(int id, Predicate<ManimaSegment> condition) throws Exception {
        // A Callable, so the same search can be polled by waitFor and then run once more on the FX
        // thread to return the match.
        Callable<ManimaSegment> find = () -> table.getItems().stream().filter(s -> s.SegmentId == id && condition.test(s)).findFirst().orElse(null);
        waitFor("segment " + id + " as expected", () -> find.call() != null);
        return fx(find);
    }

    /**
     * Finds a parameter by name. orElseThrow fails the test with NoSuchElementException if the
     * effect lacks it.
     */
    private static SegmentEffectParameter param(SegmentEffect effect, String name) {
        return effect.parameters.stream().filter(p -> p.Name.equals(name)).findFirst().orElseThrow();
    }

    /** Fires the button with this text in the row of the segment, as a click on it does. */
    private static void rowButton(int id, String text) throws Exception {
        // A TableView only builds cells for rows in view, so the row is scrolled into view before
        // its buttons are searched.
        run(() -> table.scrollTo(table.getItems().stream().filter(s -> s.SegmentId == id).findFirst().orElseThrow()));
        Callable<Button> find = () -> {
            for (Node node : table.lookupAll(".button")) {
                // The button sits in a container inside the TableCell, so its grandparent is the
                // cell.
                if (node instanceof Button && text.equals(((Button) node).getText()) && node.getParent().getParent() instanceof TableCell) {
                    TableCell<?, ?> cell = (TableCell<?, ?>) node.getParent().getParent();
                    // Cells are reused between rows, so the row must be visible and hold the
                    // segment with this id. A recycled or hidden cell can still carry a button
                    // with the same text.
                    if (cell.getTableRow() != null && cell.getTableRow().isVisible() && cell.getTableRow().getItem() instanceof ManimaSegment
                            && ((ManimaSegment) cell.getTableRow().getItem()).SegmentId == id) {
                        return (Button) node;
                    }
                }
            }
            return null;
        };
        waitFor("the '" + text + "' button of segment " + id, () -> find.call() != null);
        // The button is found again on the FX thread before firing. The checked exception from
        // call is wrapped because the Runnable lambda can't throw it.
        run(() -> {
            try {
                find.call().fire();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Every row button except remove is expected to open a wizard, which the following steps
        // work in.
        if (!text.equals("remove segment")) {
            waitFor("the wizard", () -> wizard() != null);
        }
    }

    /**
     * Waits for the radio to exist on the current page, fires it, then moves on to the parameter
     * page.
     */
    private static void pick(String effect) throws Exception {
        waitFor("the effect " + effect, () -> radio(effect) != null);
        run(() -> radio(effect).fire());
        click("_Next");
    }

    /**
     * The last Wizard in the root's child order, which JavaFX draws on top. Returns null when none
     * is open.
     */
    private static Wizard wizard() {
        Wizard last = null;
        for (Node node : Main.getRootNode().getChildren()) {
            if (node instanceof Wizard) {
                last = (Wizard) node;
            }
        }
        return last;
    }

    /**
     * Every node of the current wizard, depth first, with the wizard itself first.
     */
    private static List<Node> nodes() {
        List<Node> all = new ArrayList<>();
        collect(wizard(), all);
        return all;
    }

    /**
     * Recurses through getChildrenUnmodifiable, so nodes inside controls' skins are included as
     * well as plain layout children.
     */
    private static void collect(Node node, List<Node> all) {
        all.add(node);
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> collect(child, all));
        }
    }

    /**
     * The first node in the wizard with this id, or null when none matches.
     */
    private static Node node(String id) {
        return nodes().stream().filter(n -> id.equals(n.getId())).findFirst().orElse(null);
    }

    private static TextField field(String id) throws Exception {
        return fx(() -> (TextField) node(id));
    }

    /**
     * Reads the field's text on the FX thread.
     */
    private static String text(String id) throws Exception {
        return fx(() -> ((TextField) node(id)).getText());
    }

    /**
     * Radio buttons are found by their label text, not by id.
     */
    private static JFXRadioButton radio(String text) {
        return (JFXRadioButton) nodes().stream().filter(n -> n instanceof JFXRadioButton && text.equals(((JFXRadioButton) n).getText())).findFirst().orElse(null);
    }

    /** The "controlled by triggers" toggle beside the parameter's input. */
    private static JFXToggleButton toggle(String parameter) {
        // The toggle is taken as the last child of the container holding the parameter's input, so
        // that layout must keep it last.
        List<Node> row = node(parameter).getParent().getChildrenUnmodifiable();
        return (JFXToggleButton) row.get(row.size() - 1);
    }

    /**
     * The first button with exactly this text, mnemonic underscore included as in _Next. Throws if
     * the wizard has none.
     */
    private static Button button(String text) {
        return (Button) nodes().stream().filter(n -> n instanceof Button && text.equals(((Button) n).getText())).findFirst().orElseThrow();
    }

    private static void click(String text) throws Exception {
        run(() -> button(text).fire());
    }

    /** Types each character as a key press does; the field's formatter decides what stays. */
    private static void type(TextField field, String text) throws Exception {
        // applyCss makes sure the field has its skin, whose behaviour turns each KEY_TYPED event
        // into inserted text.
        run(() -> {
            field.applyCss();
            for (char c : text.toCharArray()) {
                // Each character becomes its own KEY_TYPED event carrying that character. The key
                // code plays no part in typed events.
                field.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED, false, false, false, false));
            }
        });
    }

    private static void replace(TextField field, String text) throws Exception {
        // Selecting all first makes the typed text replace the field's content, as typing over a
        // selection does.
        run(field::selectAll);
        type(field, text);
    }
}
