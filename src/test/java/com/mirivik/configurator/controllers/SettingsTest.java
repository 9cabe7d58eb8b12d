/*
 * Checks the Settings page against the host device: renaming, the brightness slider, reboot and
 * factory reset. Each is judged by what the device answers rather than by what the page set. Every
 * test selects the host through Program, opens the Settings page and looks up its controls by id.
 * It then waits with waitFor, because the device's answers arrive asynchronously. Tests that
 * change a setting put it back, except factory reset, which returns the device to the values the
 * constants hold.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsTest {
    // the host's factory data: stubs/devices.json and stubs/data/settings.json
    private static final String FACTORY_NAME = "Magnus stage left";
    /**
     * The host's name and brightness after a factory reset. The page shows this brightness as 80%.
     */
    private static final float FACTORY_DIMMING = 0.8f;

    @BeforeAll
    static void start() throws Exception {
        Program.start();
    }

    @Test
    void renamingTheHostShowsTheNewNameInScannerHeaderAndSettings() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        TextField name = Program.open("Settings", "nameTextBox");
        // Kept so the name can be restored at the end, since later tests use the same device.
        String before = Program.fx(name::getText);
        Program.run(() -> name.setText("Magnus renamed"));
        // Only the text is set and no button is fired. The test then waits for the device's
        // settings to hold the new name.
        Program.waitFor("the new name from the device", () -> host.getSettings().nameObsProperty().get().equals("Magnus renamed"));
        Text header = Program.fx(() -> (Text) Main.getRootNode().lookup("#header_configuring_device"));
        Program.waitFor("the new name in the header", () -> header.getText().equals("Currently editing: Magnus renamed (127.0.0.2)"));
        assertEquals("Magnus renamed", Program.fx(name::getText));
        Node scanner = Program.open("Scanner", "scanner_table");
        // The Scanner tree table shows device names as labels inside its cells.
        Program.waitFor("the new name in the Scanner", () -> scanner.lookupAll(".tree-table-cell .label").stream()
                .anyMatch(label -> "Magnus renamed".equals(((Labeled) label).getText())));

        // Reopens Settings, and the earlier reference to the name field is written to for the
        // restore.
        Program.open("Settings", "nameTextBox");
        Program.run(() -> name.setText(before));
        Program.waitFor("the old name back", () -> host.getSettings().nameObsProperty().get().equals(before) && header.getText().contains(before));
    }

    @Test
    void theBrightnessSetWithTheSliderComesBackFromTheDeviceInSteps() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        Slider slider = Program.open("Settings", "dimmingSlider");
        Label value = Program.open("Settings", "dimmingValueLabel");
        // Waits until the slider shows the device's value before recording it, so before is the
        // device's own brightness.
        Program.waitFor("the device's brightness", () -> slider.getValue() == host.getSettings().dimmingObsProperty().get());
        float before = host.getSettings().dimmingObsProperty().get();
        // The slider sends 0.33, and the wait below expects the device to answer with 0.35.
        Program.run(() -> slider.setValue(0.33));
        // Gives the page half a second to send 0.33 before the local value is overwritten.
        Thread.sleep(500);
        // forget the value here: only the device's answer to the page's polling can bring it back
        Program.run(() -> host.getSettings().setDimmingValue(1f));
        Program.waitFor("35 % from the device", () -> host.getSettings().dimmingObsProperty().get() == 0.35f && value.getText().equals("35%"));

        // Restores through the device interface and waits for the slider to follow.
        Program.run(() -> host.setGlobalDimming(before));
        Program.waitFor("the old brightness back", () -> slider.getValue() == before);
    }

    @Test
    void rebootSilencesTheDeviceForAMomentThenItAnswersAgain() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        Button reboot = Program.open("Settings", "rebootButton");
        // The time of the click, compared later with the boot time the device reports after
        // restarting.
        long pressed = System.currentTimeMillis();
        Program.run(reboot::fire);
        Program.run(host::getTick);
        // the tick restarts after the quiet time: the boot time moves past the click
        Program.waitFor("the restarted device", () -> host.bootTime != null && host.bootTime.getTime() > pressed);
        // The reported boot time lies at least 2000 ms after the click, so the device did not
        // answer again straight away.
        assertTrue(Program.fx(() -> host.bootTime.getTime()) >= pressed + 2000);
    }

    @Test
    void factoryResetAfterConfirmationBringsBackTheFactoryNameAndSettings() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        // Three settings are changed so the reset has something to undo. Group 7 and 0.25 differ
        // from the factory group 0 and brightness 0.8.
        Program.run(() -> {
            host.setName("Magnus before reset");
            host.setGroupId(7);
            host.setGlobalDimming(0.25f);
        });
        Program.waitFor("the changed settings", () -> host.getSettings().nameObsProperty().get().equals("Magnus before reset")
                && host.getSettings().groupIdObsProperty().intValue() == 7);
        // A thread-safe list, because the listener records the name of whatever thread it runs on.
        List<String> threads = new CopyOnWriteArrayList<>();
        // The listener is added on the FX thread and records the thread of each selection change.
        Program.run(() -> Program.get(SelectedInterfaceService.class).getSelectedInterfaceObserver()
                .addListener((observable, oldValue, newValue) -> threads.add(Thread.currentThread().getName())));
        Button reset = Program.open("Settings", "factoryDefaultButton");
        Program.run(reset::fire);
        // The reset is confirmed through a Yes button found anywhere under the root.
        Program.waitFor("the confirmation", () -> yes() != null);
        Program.run(() -> yes().fire());

        // the device restarts: the program loses it and finds it again with its factory data
        Program.waitFor("the device found again", () -> Program.device(Program.HOST_MAC) != null && Program.device(Program.HOST_MAC) != host);
        // Each connection-lost warning is closed, and the wait checks that none remains.
        Program.run(() -> lostDialogs().forEach(JFXDialog::close));
        Program.waitFor("the closed warning", () -> lostDialogs().isEmpty());
        // the lost device is deselected on the FX thread, where the pages and the header change
        assertEquals(List.of("JavaFX Application Thread"), threads);
        // with no device selected the About tab is still shown
        Program.waitFor("the tabs without a device", () -> Program.get(Maincontroller.class).canChangeDevice());
        assertNotNull(Program.fx(() -> Program.tab("About")));
        ManimaInterface found = Program.select(Program.HOST_MAC);
        TextField name = Program.open("Settings", "nameTextBox");
        Label value = Program.open("Settings", "dimmingValueLabel");
        // Group 0 and brightness 0.8 come from the factory data, with 0.8 shown as 80%.
        Program.waitFor("the factory settings", () -> name.getText().equals(FACTORY_NAME) && found.getSettings().groupIdObsProperty().intValue() == 0
                && found.getSettings().dimmingObsProperty().get() == FACTORY_DIMMING && value.getText().equals("80%"));
    }

    /**
     * Connection-lost warnings are the dialogs on the root with a Text starting with that phrase.
     */
    private static List<JFXDialog> lostDialogs() {
        return Main.getRootNode().getChildren().stream()
                .filter(node -> node instanceof JFXDialog && node.lookupAll("Text").stream().anyMatch(t -> ((Text) t).getText().startsWith("Connection to device lost")))
                .map(node -> (JFXDialog) node).collect(Collectors.toList());
    }

    /**
     * The first Yes button under the root, or null while no confirmation is shown.
     */
    private static JFXButton yes() {
        return (JFXButton) Main.getRootNode().lookupAll(".jfx-button").stream()
                .filter(node -> node instanceof JFXButton && "Yes".equals(((JFXButton) node).getText())).findFirst().orElse(null);
    }
}
