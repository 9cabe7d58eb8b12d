package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.manima.DmxPort;
import com.mirivik.configurator.manima.ManimaExecutor;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.Trigger;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DmxTest {

    @BeforeAll
    static void start() throws Exception {
        Program.start();
    }

    @Test
    void portsAreSetAndShownAsTheDeviceHoldsThem() throws Exception {
        ManimaInterface device = open();
        ManimaExecutor port2Triggers = device.getExecutor("DMX port 2");
        int triggersBefore = Program.fx(() -> port2Triggers.triggerList.size());
        int lastChannelBefore = Program.fx(port2Triggers::maximumChannel);
        Program.run(() -> {
            ((ComboBox<String>) control(1, "modeSelector")).setValue("Master");
            ((TextField) control(1, "universeField")).setText("3");
            ((JFXToggleButton) control(1, "dimmingToggle")).setSelected(true);
        });
        // universe 3 is 2 on the wire
        waitForPort(device, 1, DmxPort.DmxMode.DMX_MASTER, port -> port.universe.get() == 2 && port.dimming.get());

        Program.run(() -> ((ComboBox<String>) control(2, "modeSelector")).setValue("Slave"));
        waitForPort(device, 2, DmxPort.DmxMode.DMX_SLAVE, port -> true);
        for (int count = 1; count <= 2; count++) {
            int wanted = triggersBefore + count;
            Program.run(() -> ((JFXButton) control(2, "addChannelButton")).fire());
            Program.waitFor(wanted + " triggers on DMX port 2", () -> port2Triggers.triggerList.size() == wanted);
        }
        Program.run(() -> ((ComboBox<String>) control(2, "modeSelector")).setValue("Inputsource"));
        waitForPort(device, 2, DmxPort.DmxMode.DMX_INPUTSOURCE, port -> true);
        Program.run(() -> ((ComboBox<String>) control(2, "modeSelector")).setValue("Disabled"));
        waitForPort(device, 2, DmxPort.DmxMode.DMX_OFF, port -> true);

        Program.select(Program.EXTENSION_MAC);
        open();
        Program.waitFor("the ports shown again", () -> control(1, "modeSelector") != null
                && "Master".equals(((ComboBox<String>) control(1, "modeSelector")).getValue())
                && "3".equals(((TextField) control(1, "universeField")).getText())
                && ((JFXToggleButton) control(1, "dimmingToggle")).isSelected()
                && "Disabled".equals(((ComboBox<String>) control(2, "modeSelector")).getValue()));
        assertEquals(triggersBefore + 2, (int) Program.fx(() -> port2Triggers.triggerList.size()));

        // put port 1 back as it started and leave the triggers as they were
        Program.run(() -> {
            ((TextField) control(1, "universeField")).setText("1");
            ((JFXToggleButton) control(1, "dimmingToggle")).setSelected(false);
        });
        waitForPort(device, 1, DmxPort.DmxMode.DMX_MASTER, port -> port.universe.get() == 0 && !port.dimming.get());
        Program.run(() -> {
            port2Triggers.triggerList.stream().filter(trigger -> trigger.channel.get() > lastChannelBefore).forEach(trigger ->
                    device.removeTrigger(trigger.name.get(), trigger.executor.get(), trigger.channel.get()));
        });
        Program.waitFor("the triggers as they were", () -> {
            device.getTriggers();
            return port2Triggers.triggerList.size() == triggersBefore;
        });
    }

    @Test
    void triggersOfAPortAreAddedChangedAndDeleted() throws Exception {
        ManimaInterface device = open();
        Program.run(() -> ((ComboBox<String>) control(2, "modeSelector")).setValue("Slave"));
        Program.waitFor("the command list", () -> !device.commandList.isEmpty());
        ManimaExecutor port2Triggers = device.getExecutor("DMX port 2");
        int triggersBefore = Program.fx(() -> port2Triggers.triggerList.size());
        Program.run(() -> ((JFXButton) control(2, "addChannelButton")).fire());
        Program.waitFor("the new trigger", () -> port2Triggers.triggerList.size() == triggersBefore + 1);
        int channel = Program.fx(port2Triggers::maximumChannel);

        ListView<Trigger> list = Program.fx(() -> (ListView<Trigger>) control(2, "triggerList"));
        Program.waitFor("the row of the trigger", () -> InputsTest.row(list, channel) != null);
        Program.run(() -> ((TextField) InputsTest.row(list, channel).lookup("#channelField")).setText("" + (channel + 11)));
        Program.waitFor("the new channel", () -> port2Triggers.maximumChannel() == channel + 10);
        Program.waitFor("the row of the trigger", () -> InputsTest.row(list, channel + 10) != null);
        Program.run(() -> ((ComboBox<String>) InputsTest.row(list, channel + 10).lookup("#commandSelector")).setValue("Next scene"));
        Program.waitFor("the new command", () -> port2Triggers.triggerList.stream()
                .anyMatch(trigger -> trigger.channel.get() == channel + 10 && trigger.name.get().equals("Next scene")));

        Program.waitFor("the row of the trigger", () -> InputsTest.row(list, channel + 10) != null);
        Program.run(() -> InputsTest.row(list, channel + 10).lookup("#deleteButton").getOnMouseClicked().handle(null));
        Program.waitFor("the trigger gone", () -> port2Triggers.triggerList.size() == triggersBefore);
        Program.run(() -> ((ComboBox<String>) control(2, "modeSelector")).setValue("Disabled"));
        waitForPort(device, 2, DmxPort.DmxMode.DMX_OFF, port -> true);
    }

    @Test
    void anEmptyUniverseIsNotSent() throws Exception {
        ManimaInterface device = open();
        Program.run(() -> ((TextField) control(1, "universeField")).setText("7"));
        waitForPort(device, 1, DmxPort.DmxMode.DMX_MASTER, port -> port.universe.get() == 6);
        Program.run(() -> ((TextField) control(1, "universeField")).setText(""));
        Thread.sleep(1200);
        // the dimming reply makes the program read the port back, after anything the empty field could have sent
        Program.run(() -> ((JFXToggleButton) control(1, "dimmingToggle")).setSelected(true));
        Program.waitFor("the port read back", () -> device.dmxNodes.get(0).dimming.get());
        assertEquals(6, (int) Program.fx(() -> device.dmxNodes.get(0).universe.get()));

        Program.run(() -> {
            ((TextField) control(1, "universeField")).setText("1");
            ((JFXToggleButton) control(1, "dimmingToggle")).setSelected(false);
        });
        waitForPort(device, 1, DmxPort.DmxMode.DMX_MASTER, port -> port.universe.get() == 0 && !port.dimming.get());
    }

    /** Selects the host and opens its DMX tab, as clicks on its row and the tab do. */
    private static ManimaInterface open() throws Exception {
        ManimaInterface device = Program.select(Program.HOST_MAC);
        Program.open("DMX", "dmxListView");
        Program.waitFor("both port cells", () -> control(1, "modeSelector") != null && control(2, "modeSelector") != null);
        return device;
    }

    /** The control with this fx:id in the shown cell of the (1-based) DMX port. */
    private static Node control(int port, String id) {
        ListView<DmxPort> list = (ListView<DmxPort>) Program.tab("DMX").getContent().lookup("#dmxListView");
        for (Node node : list.lookupAll(".list-cell")) {
            if (!(node instanceof DMXPortCell)) {
                continue;
            }
            DMXPortCell cell = (DMXPortCell) node;
            if (cell.getItem() != null && cell.getItem().getId() == port && cell.controller != null
                    && cell.controller.dmxPort == cell.getItem() && cell.getGraphic() == cell.controller.getBox()) {
                return cell.getGraphic().lookup("#" + id);
            }
        }
        return null;
    }

    /** Reads the port back through the program until it holds the mode and the condition. */
    private static void waitForPort(ManimaInterface device, int port, DmxPort.DmxMode mode, java.util.function.Predicate<DmxPort> condition) throws Exception {
        Program.waitFor("DMX port " + port + " " + mode, () -> {
            device.getDMXSettings(port);
            DmxPort node = device.dmxNodes.get(port - 1);
            return node.getMode() == mode && condition.test(node);
        });
    }
}
