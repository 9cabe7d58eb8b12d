/*
 * Drives the analog and digital panels of the Inputs tab and checks the device state behind each
 * change. panel picks a panel out of the tab's scrolled VBox and node looks up controls by id.
 * Rows of the channel and trigger lists are found by channelMode and row, and inRow finds a row
 * and acts on it inside a single wait. Every change is followed by a wait for the device's own
 * value. Triggers added by the trigger test are removed again at its end.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirivik.configurator.manima.AnalogChannel;
import com.mirivik.configurator.manima.ManimaExecutor;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.Trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InputsTest {

    @BeforeAll
    static void start() throws Exception {
        Program.start();
    }

    @Test
    void analogModesUniverseOffsetAndChannelTypesAreWhatTheDeviceHolds() throws Exception {
        ManimaInterface device = Program.select(Program.HOST_MAC);
        // Index 0 is the analog panel and index 1 is the digital panel, following the order of the
        // VBox children.
        VBox analog = panel(0);
        ComboBox<String> mode = node(analog, "modeSelector");
        Node ledData = node(analog, "LEDDataSettings");
        Node functions = node(analog, "analogFunctionsSettings");
        Node ports = node(analog, "AnalogPortSettingsListView");
        // The four analog channels have to be read before their rows can be changed.
        Program.waitFor("the analog channels", () -> device.analogInput.channels.size() == 4);

        // each change is sent after 500 ms and read back: wait for the device to hold it before the next one
        for (String wanted : new String[]{"Disabled", "Functions", "LED data"}) {
            Program.run(() -> mode.setValue(wanted));
            Program.waitFor("the analog mode " + wanted, () -> wanted.equals(device.analogInput.modeString.get()));
            // Expected visibility for each mode, in the order LED data, functions, ports. Tracing
            // "Functions" gives [false, true, true], "LED data" gives [true, false, true] and
            // "Disabled" hides all three.
            assertEquals(List.of(wanted.equals("LED data"), wanted.equals("Functions"), !wanted.equals("Disabled")),
                    Program.fx(() -> List.of(ledData.isVisible(), functions.isVisible(), ports.isVisible())));
        }
        // emptied fields send nothing until numbers are typed again
        assertEquals(List.of(), Program.thrownBy(() -> {
            ((TextField) node(analog, "universeField")).setText("");
            ((TextField) node(analog, "offsetField")).setText("");
            ((TextField) node(analog, "universeField")).setText("5");
            ((TextField) node(analog, "offsetField")).setText("12");
        }));
        // the device's reply makes the program read the settings back: universe 5 is 4 on the wire
        Program.waitFor("the universe and offset", () -> device.analogInput.universe.get() == 4 && device.analogInput.offset.get() == 12);
        // Only the first two channels are switched to 4-20 mA. The other two keep 0 - 10V, as the
        // list checked after reselecting shows.
        for (int channel = 0; channel < 2; channel++) {
            // Copied into an effectively final local so the lambdas can use it.
            int id = channel;
            Program.waitFor("the row of channel " + (id + 1), () -> channelMode(ports, id) != null);
            Program.run(() -> channelMode(ports, id).setValue(AnalogChannel.AnalogChannelMode.MA_4_20));
        }
        // The first channel object is kept so the wait after reselecting can tell newly read
        // objects (compared with !=) from the old ones.
        AnalogChannel shown = Program.fx(() -> device.analogInput.channels.get(0));

        // Selecting the extension and then the host again reads the host's analog settings anew,
        // so the checks below compare against values from the device.
        reselect();
        Program.waitFor("the channels read again", () -> device.analogInput.channels.size() == 4
                && device.analogInput.channels.get(0) != shown);
        assertEquals(List.of("4 - 20mA", "4 - 20mA", "0 - 10V", "0 - 10V"), Program.fx(() -> device.analogInput.channels.stream()
                .map(channel -> channel.modeString.get()).collect(Collectors.toList())));
        // The view has to show the stored values again: mode LED data, universe 5 as typed, offset
        // 12, and 4-20 mA on the second channel's row.
        Program.waitFor("the settings shown again", () -> "LED data".equals(mode.getValue())
                && "5".equals(((TextField) node(analog, "universeField")).getText())
                && "12".equals(((TextField) node(analog, "offsetField")).getText())
                && channelMode(ports, 1) != null && channelMode(ports, 1).getValue() == AnalogChannel.AnalogChannelMode.MA_4_20);
    }

    @Test
    void digitalPinsAreEnabledAndDisabled() throws Exception {
        ManimaInterface device = Program.select(Program.HOST_MAC);
        VBox digital = panel(1);
        ComboBox<String> mode = node(digital, "modeSelector");
        for (String wanted : new String[]{"Disabled", "Enabled"}) {
            Program.run(() -> mode.setValue(wanted));
            Program.waitFor("the digital pins " + wanted, () -> {
                // Asks the device for the digital pin settings on every check, so the mode can
                // move to the wanted value while the wait repeats.
                device.getdigPortSettings();
                return wanted.equals(device.digitalInput.modeString.get());
            });
            assertEquals(wanted.equals("Enabled"), Program.fx(() -> node(digital, "digitalFunctionsSettings").isVisible()));
        }
    }

    @Test
    void triggersAreAddedChangedAndDeleted() throws Exception {
        ManimaInterface device = Program.select(Program.HOST_MAC);
        VBox analog = panel(0);
        VBox digital = panel(1);
        // Both panels are switched on first, so each shows its trigger list and its Add trigger
        // button.
        Program.run(() -> {
            ((ComboBox<String>) node(analog, "modeSelector")).setValue("Functions");
            ((ComboBox<String>) node(digital, "modeSelector")).setValue("Enabled");
        });
        // The command list has to be filled because the cleanup removes the digital trigger by the
        // first command in that list.
        Program.waitFor("the command list and the analog functions", () -> !device.commandList.isEmpty()
                && "Functions".equals(device.analogInput.modeString.get()));
        ManimaExecutor analogPorts = device.getExecutor("Analog ports");
        ManimaExecutor digitalPins = device.getExecutor("Digital pins");
        // The analog executor has to start with no triggers. The digital one may already hold
        // some, so its count is recorded and compared instead.
        Program.waitFor("no analog triggers", () -> analogPorts.triggerList.isEmpty());
        int digitalBefore = Program.fx(() -> digitalPins.triggerList.size());

        for (int count = 1; count <= 2; count++) {
            int wanted = count;
            // Each press adds one trigger and waits for it before the next press. The two land on
            // channels 0 and 1, as the "[0, 1]" check shows.
            Program.run(() -> addButton(analog).fire());
            Program.waitFor(wanted + " analog triggers", () -> analogPorts.triggerList.size() == wanted);
        }
        Program.run(() -> addButton(digital).fire());
        Program.waitFor("the digital trigger", () -> digitalPins.triggerList.size() == digitalBefore + 1);
        // The highest channel after the add is taken as the channel of the new digital trigger, so
        // the cleanup can remove exactly that trigger.
        int digitalAdded = Program.fx(digitalPins::maximumChannel);
        assertEquals("[0, 1]", Program.fx(() -> channels(analogPorts)));

        ListView<Trigger> analogTriggers = node(analog, "triggerList");
        List<TriggerCellController> typedIn = new ArrayList<>();
        // Typing 4 into the row on 0-based channel 1 moves the trigger to 0-based channel 3,
        // giving "[0, 3]". The loop climbs the parents to the TriggerCell to keep the controller
        // of the row that was typed in.
        inRow(() -> analogTriggers, 1, "channelField", (TextField field) -> {
            field.setText("4");
            Node cell = field;
            while (!(cell instanceof TriggerCell)) {
                cell = cell.getParent();
            }
            typedIn.add(((TriggerCell) cell).controller);
        });
        Program.waitFor("channel 4", () -> channels(analogPorts).equals("[0, 3]"));
        // the row typed in is made anew for the changed trigger: the old one lets its thread go
        Program.waitFor("the old row's thread let go", () -> typedIn.get(0).executor.isShutdown());
        // The trigger on channel 0 gets the Blackout command, and the cleanup later removes it by
        // that name.
        inRow(() -> analogTriggers, 0, "commandSelector", (ComboBox<String> command) -> command.setValue("Blackout"));
        Program.waitFor("the new command", () -> analogPorts.triggerList.size() == 2 && analogPorts.triggerList.stream()
                .anyMatch(trigger -> trigger.channel.get() == 0 && trigger.name.get().equals("Blackout")));

        // an empty or non-numeric channel is not sent: the device still holds channel 4
        for (String mistake : new String[]{"", "x"}) {
            // 0-based channel 3 is the row of the trigger that was typed as 4.
            inRow(() -> analogTriggers, 3, "channelField", (TextField field) -> field.setText(mistake));
            // Nothing is expected to change, so a sleep is used in place of a wait.
            Thread.sleep(800);
        }
        // The old object is kept so the wait can tell when getTriggers has replaced the list with
        // the device's own triggers.
        Trigger before = Program.fx(() -> analogPorts.triggerList.get(0));
        Program.run(device::getTriggers);
        Program.waitFor("the triggers read again", () -> !analogPorts.triggerList.isEmpty() && analogPorts.triggerList.get(0) != before);
        assertEquals("[0, 3]", Program.fx(() -> channels(analogPorts)));

        // The delete control is pressed by calling its mouse handler directly with a null event.
        inRow(() -> analogTriggers, 3, "deleteButton", (Node delete) -> delete.getOnMouseClicked().handle(null));
        Program.waitFor("one analog trigger", () -> channels(analogPorts).equals("[0]"));

        // leave the triggers as they were
        Program.run(() -> {
            // Removes the Blackout trigger on analog channel 0 and the digital trigger added
            // above, identified by the first command and the channel recorded then.
            device.removeTrigger("Blackout", "Analog ports", 0);
            device.removeTrigger(device.commandList.get(0), "Digital pins", digitalAdded);
        });
        Program.waitFor("the triggers as they were", () -> {
            // Reads the triggers again on every check until both executors are back to their
            // starting counts.
            device.getTriggers();
            return analogPorts.triggerList.isEmpty() && digitalPins.triggerList.size() == digitalBefore;
        });
    }

    /** The analog (0) or digital (1) panel of the Inputs tab, opened as a click on the tab does. */
    private static VBox panel(int index) throws Exception {
        // Opening the tab through Program.open makes its content exist. The panel is then taken as
        // a child of the VBox inside the tab's ScrollPane.
        Program.open("Inputs", "modeSelector");
        return Program.fx(() -> (VBox) ((VBox) ((ScrollPane) Program.tab("Inputs").getContent()).getContent()).getChildren().get(index));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T node(Node panel, String id) {
        // The cast is unchecked, so a node of another type only fails where the caller uses it. A
        // missing id gives null.
        return (T) panel.lookup("#" + id);
    }

    private static Button addButton(VBox panel) {
        // Takes the first Button with the text Add trigger in the panel. If there is none,
        // orElseThrow ends the test with an exception.
        return (Button) panel.lookupAll(".button").stream().filter(n -> n instanceof Button && "Add trigger".equals(((Button) n).getText()))
                .findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<AnalogChannel.AnalogChannelMode> channelMode(Node ports, int id) {
        // Only AnalogChannelCell cells count. The cell must hold the channel with this id and have
        // a graphic, and the combo box is the second child of that graphic's HBox.
        for (Node node : ports.lookupAll(".list-cell")) {
            if (!(node instanceof AnalogChannelCell)) {
                continue;
            }
            AnalogChannelCell cell = (AnalogChannelCell) node;
            if (cell.getItem() != null && cell.getItem().id == id && cell.getGraphic() != null) {
                return (ComboBox<AnalogChannel.AnalogChannelMode>) ((HBox) cell.getGraphic()).getChildren().get(1);
            }
        }
        return null;
    }

    /** The shown row of the trigger on this (0-based) channel. */
    static Node row(ListView<Trigger> list, int channel) {
        // A cell counts only when its controller belongs to the cell's current trigger and its box
        // is the shown graphic, so a cell still showing a row for another trigger is skipped.
        for (Node node : list.lookupAll(".list-cell")) {
            if (!(node instanceof TriggerCell)) {
                continue;
            }
            TriggerCell cell = (TriggerCell) node;
            if (cell.getItem() != null && cell.getItem().channel.get() == channel && cell.controller != null
                    && cell.controller.trigger == cell.getItem() && cell.getGraphic() == cell.controller.getBox()) {
                return cell.getGraphic();
            }
        }
        return null;
    }

    /** The (0-based) channels of the executor's triggers, read on the FX thread. */
    /** Waits for the shown row of the trigger on this (0-based) channel and acts on its control, in one go on the FX thread. */
    @SuppressWarnings("unchecked")
    static <T extends Node> void inRow(Supplier<ListView<Trigger>> list, int channel, String id, Consumer<T> action) throws Exception {
        // The list is taken from a supplier on every check. The action runs in the same check that
        // found the row, so the row cannot be replaced between finding it and acting on it.
        Program.waitFor("the row of channel " + (channel + 1), () -> {
            Node row = list.get() == null ? null : row(list.get(), channel);
            if (row != null) {
                action.accept((T) row.lookup("#" + id));
            }
            return row != null;
        });
    }

    static String channels(ManimaExecutor executor) {
        // Sorts the channel numbers before printing them, so triggers on channels 3 and 0 give
        // "[0, 3]" whatever their order in the list.
        return executor.triggerList.stream().map(trigger -> trigger.channel.get()).sorted().collect(Collectors.toList()).toString();
    }

    private static void reselect() throws Exception {
        // Switching to the other device and back makes the host's settings be read again.
        Program.select(Program.EXTENSION_MAC);
        Program.select(Program.HOST_MAC);
    }
}
