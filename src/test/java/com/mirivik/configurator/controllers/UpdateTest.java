/*
 * Drives the Update tab and the batch update wizard end to end, then checks the statuses, progress
 * bars and alerts the program shows. Shared static state ties the tests together: start records
 * each hardware's SW and SWString values in shipped, and the discovery listener adds every newly
 * discovered MAC to rediscovered. Tests pick a file with choose or batchWizard, which write the
 * selectedFile field by reflection. They fire the update and then call awaitReboot, which clears
 * rediscovered, waits for the reboot status, writes the shipped versions back, and waits for the
 * updaters to end and the devices to reappear. alert and closeAlert find result dialogs among the
 * root node's children by their heading text.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXProgressBar;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.discovery.DiscoveryNode;
import com.mirivik.configurator.services.discovery.ManimaDiscoveryListener;
import com.mirivik.configurator.services.discovery.ManimaDiscoveryService;
import com.mirivik.configurator.wizard.BatchUpdate.BatchUpdateWizard;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Device;
import standin.StandInDevice;

/**
 * Update tab and batch update wizard against the stand-in, which installs a file only when it names the
 * device's HWString and reboots (silent for a few seconds) after each upload. The native file dialog
 * cannot open headless, so each test puts the chosen file where the dialog's result goes (the
 * controller's or the wizard page's selectedFile) and carries on from there as the program does.
 */
class UpdateTest {
    /**
     * Compared verbatim with the failure alert's body, and with a batch row's status when a device
     * rejects the file.
     */
    private static final String FAILED = "Installing firmware failed. Are you sure you have selected the right licence?";
    /**
     * A concurrent set, because the listener may add to it on a different thread from the test's
     * polling; it is cleared before each wait so that only arrivals after the clear count.
     */
    private static final Set<String> rediscovered = ConcurrentHashMap.newKeySet();
    private static final ManimaDiscoveryListener discovery = new ManimaDiscoveryListener() {
        @Override
        public void discoveredNewNode(DiscoveryNode node) {
            // A device that discovery dropped during its reboot comes back through this callback,
            // which is what the rebooting waits look for.
            rediscovered.add(node.getMacAddress());
        }

        @Override
        public void discoveredNodeDisconnected(DiscoveryNode node) {
        }

        @Override
        public void discoveryCompleted(List<DiscoveryNode> nodes) {
        }

        @Override
        public void discoveryFailed(Throwable exception) {
        }
    };

    /**
     * Keyed by hardware name; index 0 holds the SW value and index 1 the SWString value, as read
     * before any test ran an update.
     */
    private static final Map<String, JsonElement[]> shipped = new HashMap<>();
    private static StandInDevice standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = Program.start();
        for (String hardware : List.of("Magnus", "Pollux")) {
            shipped.put(hardware, new JsonElement[]{standIn.device(hardware).data().get("SW"), standIn.device(hardware).data().get("SWString")});
        }
        // Removed again in stop, so the listener does not outlive this class.
        Program.get(ManimaDiscoveryService.class).addListener(discovery);
    }

    @AfterAll
    static void stop() {
        Program.get(ManimaDiscoveryService.class).removeListener(discovery);
    }

    @Test
    void updatesTheSelectedHostAndReportsAWrongFile() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        Button update = Program.open("Update", "updatebutton");
        Label status = (Label) Program.fx(() -> update.getScene().lookup("#statusLabel"));
        JFXProgressBar bar = (JFXProgressBar) Program.fx(() -> update.getScene().lookup("#progressbar"));
        List<String> statuses = new ArrayList<>();
        // Records every status text in order, so that the whole sequence can be asserted rather
        // than just the last value.
        ChangeListener<String> recorder = (o, was, text) -> statuses.add(text);
        Program.run(() -> status.textProperty().addListener(recorder));

        // The host accepts the file naming Magnus; the Pollux file at 113 is the one it rejects.
        choose(firmware("MaNima firmware for Magnus"));
        Program.run(update::fire);
        awaitReboot(host);
        Program.waitFor("the update's result", () -> statuses.contains("Device updated successfully"));
        assertEquals(List.of("Sending update file", "Rebooting interface, installing firmware", "Device updated successfully"), statuses);
        // Waiting for a full bar and an enabled button ensures the first update has fully ended
        // before the recorder is removed and the second file is chosen.
        Program.waitFor("a full bar", () -> bar.getProgress() == 1.0 && !update.isDisabled());
        Program.run(() -> status.textProperty().removeListener(recorder));

        choose(firmware("MaNima firmware for Pollux"));
        Program.run(update::fire);
        awaitReboot(host);
        Program.waitFor("the failure alert", () -> alert("Update failed") != null);
        // closeAlert also closes the dialog, so a later alert lookup does not find this one again.
        assertEquals(FAILED, Program.fx(() -> closeAlert("Update failed")));
        // A rejected file leaves the bar at 0.0, not at the full bar of the first run.
        assertEquals(0.0, Program.fx(bar::getProgress));
        assertTrue(Program.fx(() -> !update.isDisabled()));
    }

    @Test
    void aHostThatStaysAwayPastTheTimeoutEndsTheUpdate() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        Button update = Program.open("Update", "updatebutton");
        Device magnus = standIn.device("Magnus");
        synchronized (magnus) {
            // With a 45 s reboot the host stays silent long enough for the update to time out; the
            // value is written under the device's lock because the device reads its data under
            // that lock.
            magnus.data().addProperty("UpdateRebootMillis", 45000);
        }
        rediscovered.clear();
        choose(firmware("MaNima firmware for Pollux"));
        Program.run(update::fire);
        Program.waitFor("the reboot", () -> host.updater != null && "Rebooting interface, installing firmware".equals(host.updater.statusString));
        synchronized (magnus) {
            // Set back to 8000 once this reboot has begun, so later updates reboot quickly again.
            magnus.data().addProperty("UpdateRebootMillis", 8000);
        }
        // Waits 35 s of the 45 s silence, so the timeout alert below is awaited while the host is
        // still away.
        Thread.sleep(35000);
        Program.waitFor("the timeout alert", () -> alert("Update failed") != null);
        assertNull(host.updater, "the update has ended");
        assertEquals("Timeout after restart", Program.fx(() -> closeAlert("Update failed")));
        // back after 45 s, the host gives no further result for the ended update
        Program.waitFor("the host back in discovery", () -> rediscovered.contains(Program.HOST_MAC));
        // Gives a late result 3 s after the host is back to raise a second alert, which the next
        // line checks did not happen.
        Thread.sleep(3000);
        assertNull(Program.fx(() -> alert("Update failed")));
        Program.waitFor("the tabs of the device", () -> Program.get(Maincontroller.class).canChangeDevice());
    }

    @Test
    void updateWithoutAChosenFileSendsNothing() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        Program.open("Update", "updatebutton");
        Updatecontroller controller = (Updatecontroller) Program.fx(() -> Program.tab("Update").getUserData());
        // a cancelled dialog gives null, which OnSelectFile stores
        set(controller, "selectedFile", null);
        // Called directly because Button.fire does nothing while the button is disabled.
        Program.run(controller::OnUpdateClick);
        // A null updater shows that no upload was started.
        assertNull(host.updater);
    }

    @Test
    void batchUpdatesBothDevicesAndEnablesFinishOnceAllHaveReported() throws Exception {
        ManimaInterface host = Program.select(Program.HOST_MAC);
        // With the Pollux file, the extension accepts the update and the host rejects it.
        BatchUpdateWizard wizard = batchWizard(firmware("MaNima firmware for Pollux"));
        Program.run(() -> button(wizard, "_Next").fire());
        // While the batch runs, the wizard allows no way out.
        assertTrue(Program.fx(() -> button(wizard, "Cancel").isDisabled() && button(wizard, "_Previous").isDisabled()
                && button(wizard, "_Finish").isDisabled()));

        awaitReboot(host, Program.device(Program.EXTENSION_MAC));
        Program.waitFor("both results", () -> !button(wizard, "_Finish").isDisabled());
        // Rows read as "progress status", for example 1.0 with the success text for the extension
        // and 0.0 with FAILED for the host.
        assertEquals(Map.of(Program.EXTENSION_MAC, "1.0 Device updated successfully", Program.HOST_MAC, "0.0 " + FAILED), batchResults(wizard));
        Program.run(() -> button(wizard, "_Finish").fire());
        Program.waitFor("the wizard to close", () -> !Main.getRootNode().getChildren().contains(wizard));
    }

    @Test
    void batchUpdateOfAFileGoneBeforeTheStartEnablesFinishOnTheFxThread() throws Exception {
        Program.select(Program.HOST_MAC);
        File file = firmware("MaNima firmware for Magnus");
        BatchUpdateWizard wizard = batchWizard(file);
        // the file is removed after it was chosen: each upload fails on its own thread
        Files.delete(file.toPath());
        List<Boolean> finishChangedOnFxThread = new CopyOnWriteArrayList<>();
        // Logs, for each change of Finish's disabled state, whether that change ran on the FX
        // thread.
        Program.run(() -> button(wizard, "_Finish").disableProperty().addListener((o, was, disabled) -> finishChangedOnFxThread.add(Platform.isFxApplicationThread())));
        Program.run(() -> button(wizard, "_Next").fire());

        Program.waitFor("both results", () -> !button(wizard, "_Finish").isDisabled());
        Map<String, String> results = batchResults(wizard);
        Program.run(() -> button(wizard, "_Finish").fire());
        Program.waitFor("the wizard to close", () -> !Main.getRootNode().getChildren().contains(wizard));
        // a failed upload leaves its updater behind
        Program.run(() -> List.of(Program.HOST_MAC, Program.EXTENSION_MAC).forEach(mac -> Program.device(mac).finishUpdate()));
        // Exactly one change is expected, and it must have been made on the FX thread.
        assertEquals(List.of(true), finishChangedOnFxThread);
        assertEquals(Map.of(Program.EXTENSION_MAC, "0.0 Sending file failed", Program.HOST_MAC, "0.0 Sending file failed"), results);
    }

    @Test
    void vendorLinkGoesToTheHostServices() throws Exception {
        Program.select(Program.HOST_MAC);
        Hyperlink link = Program.open("Update", "hyperlink");
        try {
            // Either the link opens without error, or the cause's stack trace must pass through
            // HostServices.showDocument, which shows the click reached it.
            Program.run(link::fire);
        } catch (ExecutionException e) {
            // the headless platform cannot show documents: it fails inside HostServices.showDocument
            assertTrue(List.of(e.getCause().getStackTrace()).stream().anyMatch(frame ->
                    frame.getClassName().equals("javafx.application.HostServices") && frame.getMethodName().equals("showDocument")), e.getCause().toString());
        }
    }

    /** Opens the batch update wizard, ticks every device, and on the file page puts the file where the file dialog's result goes. */
    private static BatchUpdateWizard batchWizard(File file) throws Exception {
        Button batch = Program.open("Update", "batchUpdateButton");
        Program.run(batch::fire);
        // The wizard is shown as a child of the root node; orElseThrow fails the test if the
        // button did not open it.
        BatchUpdateWizard wizard = Program.fx(() -> (BatchUpdateWizard) Main.getRootNode().getChildren().stream()
                .filter(node -> node instanceof BatchUpdateWizard).findFirst().orElseThrow());
        Program.run(() -> wizard.lookupAll(".jfx-check-box").forEach(box -> ((JFXCheckBox) box).setSelected(true)));
        Program.run(() -> button(wizard, "_Next").fire());

        // After the first Next, the file page is the first node in the dialog layout's body.
        Node filePage = Program.fx(() -> ((JFXDialogLayout) wizard.getContent()).getBody().get(0));
        set(filePage, "selectedFile", file);
        // Enables Next by hand, because writing the field does not trigger what a real file choice
        // would.
        Program.run(() -> wizard.setNextButtonDisabled(false));
        return wizard;
    }

    /** Each device's row on the run page: its MAC address, and the bar's progress with the status below it. */
    private static Map<String, String> batchResults(BatchUpdateWizard wizard) throws Exception {
        return Program.fx(() -> {
            Map<String, String> rows = new HashMap<>();
            for (Node bar : wizard.lookupAll(".jfx-progress-bar")) {
                // Each progress bar sits in a VBox whose child 0 is a label beginning with the MAC
                // and whose child 2 is the status label.
                List<Node> row = ((VBox) bar.getParent()).getChildren();
                // substring(0, 17) keeps just the MAC, for example "02:FC:00:00:00:10", which is
                // six pairs plus five colons.
                rows.put(((Label) row.get(0)).getText().substring(0, 17), ((JFXProgressBar) bar).getProgress() + " " + ((Label) row.get(2)).getText());
            }
            return rows;
        });
    }

    /** Puts the file where the file dialog's result goes and enables Update, as OnSelectFile does for a chosen file. */
    private static void choose(File file) throws Exception {
        Updatecontroller controller = (Updatecontroller) Program.fx(() -> Program.tab("Update").getUserData());
        set(controller, "selectedFile", file);
        // Does what OnSelectFile does after a choice; without this the Update button would stay
        // disabled and fire would do nothing.
        Program.run(() -> controller.getTab().getContent().lookup("#updatebutton").setDisable(false));
    }

    /**
     * Waits until the updates have ended and the devices that discovery dropped while rebooting are back. While they
     * reboot, the stand-in's versions are put back, so that the program reads the shipped ones again, as other screens show them.
     */
    private static void awaitReboot(ManimaInterface... devices) throws Exception {
        // Cleared before the devices return, so a discovery from before this update cannot satisfy
        // the wait below.
        rediscovered.clear();
        for (ManimaInterface device : devices) {
            // The reboot status shows the upload was accepted and the device has gone silent, so
            // it is the point at which the versions may be written back.
            Program.waitFor("the reboot", () -> device.updater != null && "Rebooting interface, installing firmware".equals(device.updater.statusString));
        }
        // Both hardwares are restored, even when only one device was updated; each write is made
        // under that device's lock.
        for (Map.Entry<String, JsonElement[]> versions : shipped.entrySet()) {
            Device device = standIn.device(versions.getKey());
            synchronized (device) {
                device.data().add("SW", versions.getValue()[0]);
                device.data().add("SWString", versions.getValue()[1]);
            }
        }
        for (ManimaInterface device : devices) {
            Program.waitFor("the end of the update", () -> device.updater == null);
            // Waiting on the device's own MAC property means each device in the call must
            // reappear, not just one of them.
            Program.waitFor("the device back in discovery", () -> rediscovered.contains(device.getSettings().macAddressObsProperty().get()));
        }
        // The tabs must be usable again before the next test can select a device.
        Program.waitFor("the tabs of the device", () -> Program.get(Maincontroller.class).canChangeDevice());
    }

    private static File firmware(String text) throws Exception {
        // The file holds only the given text in ASCII; the hardware name in it decides which
        // device accepts it, and deleteOnExit removes any file a test has not deleted.
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text, StandardCharsets.US_ASCII);
        return file;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there and not in a superclass, or NoSuchFieldException is thrown.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static JFXButton button(BatchUpdateWizard wizard, String text) {
        // Matches the exact label text, including the underscore mnemonic such as "_Next";
        // orElseThrow fails if no such button exists.
        return (JFXButton) wizard.lookupAll(".button").stream().filter(node -> node instanceof JFXButton button && button.getText().equals(text)).findFirst().orElseThrow();
    }

    private static JFXDialog alert(String heading) {
        // Returns the first dialog whose heading's first node is a Text equal to heading, or null
        // when none is shown, which the waits poll for.
        return (JFXDialog) Main.getRootNode().getChildren().stream().filter(node -> node instanceof JFXDialog dialog
                && dialog.getContent() instanceof JFXDialogLayout layout && layout.getHeading().get(0) instanceof Text text && text.getText().equals(heading))
                .findFirst().orElse(null);
    }

    private static String closeAlert(String heading) {
        JFXDialog dialog = alert(heading);
        dialog.close();
        // The body's first node holds the message text; with no matching alert, the close call
        // above throws a NullPointerException.
        return ((Text) ((JFXDialogLayout) dialog.getContent()).getBody().get(0)).getText();
    }
}
