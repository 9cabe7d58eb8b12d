/*
 * Drives the Scenes tab of the host device. The tests cover recording named scenes, a
 * group-synchronised recording whose slave fails, choosing files and playing or stopping each of
 * the two players, per-player options, and the loop effect wizard. @BeforeAll starts the shared
 * program and selects the host once, so every test works on that host's recorder, players and
 * command log. The private helpers look up nodes by fx:id or style class inside a Scenes sub-tab,
 * the root node or a wizard. The record and play controls are driven with a synthetic primary
 * click.
 */
package com.mirivik.configurator.controllers;

import static com.mirivik.configurator.controllers.Program.fx;
import static com.mirivik.configurator.controllers.Program.run;
import static com.mirivik.configurator.controllers.Program.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.controls.JFXToggleButton;
import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.manima.Player;
import com.mirivik.configurator.manima.Recorder;
import com.mirivik.configurator.wizard.LoopEffect.LoopEffectWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScenesTest {
    /**
     * The tests read the host's recorder status, players, recordings list and command log
     * directly, from the FX thread through fx.
     */
    private static ManimaInterface host;

    @BeforeAll
    static void start() throws Exception {
        Program.start();
        // Selecting here lets each test find the host's tabs without selecting it again.
        host = Program.select(Program.HOST_MAC);
    }

    @Test
    void recordTwoScenesByNameAndFindThemInThePlayersFileLists() throws Exception {
        // The name field and the record image sit in the parent of the player sub-tab pane,
        // outside the player tabs.
        TabPane players = Program.open("Scenes", "tabPane");
        TextField name = fx(() -> (TextField) players.getParent().lookup("#recordName"));
        Node record = fx(() -> players.getParent().lookup("#recButtonImage"));
        // With an empty name a click must neither start recording nor show a Filename alert.
        // Nothing is expected to change, so a one-second sleep gives any request time to go out
        // before the status is read.
        run(() -> name.setText(""));
        click(record);
        Thread.sleep(1000);
        assertEquals(Recorder.RECORDERStatus.NOT_RECORDING, host.recorder.status);
        assertFalse(fx(() -> alert("Filename") != null), "an empty name is not sent");
        // Each scene is started and then stopped with the same record image.
        for (String scene : new String[]{"Rehearsal A", "Rehearsal B"}) {
            run(() -> name.setText(scene));
            click(record);
            waitFor("recording " + scene, () -> host.recorder.status == Recorder.RECORDERStatus.RECORDING);
            // The log size while recording marks where counting of getRecordings requests starts.
            int recording = fx(host.log::size);
            click(record);
            waitFor("the recording " + scene, () -> host.recorder.status == Recorder.RECORDERStatus.NOT_RECORDING && host.recordingsList.contains(scene));
            // Waiting for a getRecorderStatus poll after the stop gives any extra getRecordings
            // request time to appear before the count is made.
            int stopped = fx(host.log::size);
            waitFor("the next recorder poll", () -> host.log.stream().skip(stopped).anyMatch(entry -> entry.contents.contains("getRecorderStatus")));
            // the Scenes tab, opened again and again, reads the recordings once per stop
            assertEquals(1, fx(() -> host.log.stream().skip(recording).filter(entry -> entry.contents.contains("getRecordings")).count()));
        }
        // Both players' file lists must now hold the two new recordings.
        for (int i = 0; i < 2; i++) {
            ComboBox<String> files = in(playerTab(i), "fileSelector");
            assertTrue(fx(() -> files.getItems().containsAll(java.util.List.of("Rehearsal A", "Rehearsal B"))));
        }
    }

    @Test
    void aSynchronisedRecordingInTheGroupShowsTheSlaveThatFailed() throws Exception {
        ManimaInterface extension = Program.device(Program.EXTENSION_MAC);
        // Both devices are put in group 3, so the host's recording is synchronised with the
        // extension as a slave.
        GroupTest.setGroup(host, 3);
        GroupTest.setGroup(extension, 3);
        TabPane players = Program.open("Scenes", "tabPane");
        TextField name = fx(() -> (TextField) players.getParent().lookup("#recordName"));
        Node record = fx(() -> players.getParent().lookup("#recButtonImage"));
        Label slaves = fx(() -> (Label) players.getParent().lookup("#slaveCountLabel"));
        Label status = fx(() -> (Label) players.getParent().lookup("#syncStatusLabel"));
        JFXButton viewErrors = fx(() -> (JFXButton) players.getParent().lookup("#viewErrorsButton"));
        run(() -> name.setText("Sync take"));
        click(record);
        // The extension reports an error, so the tab shows one slave, the error line and the View
        // errors button.
        waitFor("the slave that failed", () -> slaves.getText().equals("1 Slave") && status.getText().equals("1 slave reported an error") && viewErrors.isVisible());
        run(viewErrors::fire);
        // The alert names the failing slave after a leading dash.
        waitFor("the list of slave errors", () -> alert("- Pollux input box") != null);
        run(() -> alert("- Pollux input box").close());
        click(record);
        // The take has to stop before the host leaves the group.
        waitFor("the sync take stopped", () -> host.recorder.status == Recorder.RECORDERStatus.NOT_RECORDING);

        // out of the group a plain recording has no slaves
        GroupTest.setGroup(host, 0);
        run(() -> name.setText("Plain take"));
        click(record);
        // An empty status and a hidden button show that no slave error is left from the
        // synchronised take.
        waitFor("no slave error", () -> slaves.getText().equals("0 Slaves") && status.getText().isEmpty() && !viewErrors.isVisible());
        click(record);
        waitFor("the plain take stopped", () -> host.recorder.status == Recorder.RECORDERStatus.NOT_RECORDING);
        // The extension also leaves group 3, so later tests find neither device in it.
        GroupTest.setGroup(extension, 0);
    }

    @Test
    void chooseAFilePlayAndStopOnEachPlayerAndTheScannerIconFollows() throws Exception {
        // One file per player; these must already be among the host's recordings, which the wait
        // below checks.
        String[] files = {"Opening", "Sunset fade"};
        List<ImageView> icons = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Tab tab = playerTab(i);
            // getOrCreatePlayer takes the same 0-based index as the sub-tab.
            Player player = host.getOrCreatePlayer(i);
            String file = files[i];
            ComboBox<String> selector = in(tab, "fileSelector");
            waitFor("the recordings", () -> selector.getItems().contains(file));
            run(() -> selector.setValue(file));
            // The player's filename follows the device, so this confirms that the choice was sent.
            waitFor("the file of player " + (i + 1), () -> file.equals(player.filename.get()));
            click(in(tab, "playButton"));
            waitFor("player " + (i + 1) + " playing", () -> player.status == Player.PlayerStatus.PLAY);
            // Keeps each sub-tab's icon view while its player plays, for the comparison after
            // stopping.
            icons.add(fx(() -> (ImageView) ((BorderPane) tab.getGraphic()).getCenter()));
        }
        List<Image> playing = fx(() -> icons.stream().map(ImageView::getImage).collect(Collectors.toList()));
        Node scanner = Program.open("Scanner", "scanner_table");
        // The Scanner row of a playing host shows an image whose URL ends in
        // icons8-play-32_red.png.
        waitFor("the Scanner's playing icon", () -> host.playing.get() && playingIcon(scanner));
        for (int i = 0; i < 2; i++) {
            Tab tab = playerTab(i);
            Player player = host.getOrCreatePlayer(i);
            // Clicking play on a playing player pauses it.
            click(in(tab, "playButton"));
            waitFor("player " + (i + 1) + " stopped", () -> player.status == Player.PlayerStatus.PAUSE);
            // After the first player stops the second still plays; after the second stops both are
            // paused.
            assertEquals(i == 0 ? Player.PlayerStatus.PLAY : Player.PlayerStatus.PAUSE, host.getOrCreatePlayer(1).status);
        }
        // the tabs made before leaving the Scenes tab no longer follow the players
        assertEquals(playing, fx(() -> icons.stream().map(ImageView::getImage).collect(Collectors.toList())));
        Node table = Program.open("Scanner", "scanner_table");
        // The playing icon must go once host.playing turns false with both players paused.
        waitFor("no playing icon", () -> !host.playing.get() && !playingIcon(table));
    }

    @Test
    void setRepeatsStartAtBootAndSyncedPlaybackOnEachPlayer() throws Exception {
        for (int i = 0; i < 2; i++) {
            Tab tab = playerTab(i);
            Player player = host.getOrCreatePlayer(i);
            Player other = host.getOrCreatePlayer(1 - i);
            // Adds 2 for the first player and 3 for the second, so each differs from its current
            // value; with both at 0, they get 2 and 3.
            int repeats = player.repeats.get() + 2 + i;
            // The other player's repeats must not change when this player's are sent.
            int otherRepeats = other.repeats.get();
            // Each toggle below flips the player's current value.
            boolean boot = !player.startAtBoot.get();
            boolean sync = !player.syncPlayback.get();
            TextField field = in(tab, "repeatTextField");
            // Setting the field's text is enough to send the repeats.
            run(() -> field.setText(String.valueOf(repeats)));
            // set locally right before it is sent: never for the last player while the 1-based id met the 0-based map (U2)
            waitFor("repeats of player " + (i + 1) + " sent", () -> player.repeats.get() == repeats);
            JFXToggleButton startAtBoot = in(tab, "startToggle");
            JFXToggleButton synced = in(tab, "syncToggle");
            // Both toggles fire within one FX task.
            run(() -> {
                startAtBoot.fire();
                synced.fire();
            });
            waitFor("the options of player " + (i + 1) + " from the device", () -> player.startAtBoot.get() == boot && player.syncPlayback.get() == sync);
            // the reply that brought them carries the device's repeats as well
            assertEquals(repeats, (int) fx(player.repeats::get));
            // A change on one player must not reach the other.
            assertEquals(otherRepeats, (int) fx(other.repeats::get));
        }
    }

    @Test
    void setALoopEffectWithParametersThenOneWithout() throws Exception {
        // Uses the second player's sub-tab.
        Tab tab = playerTab(1);
        Label effect = in(tab, "effectnameLabel");
        VBox values = in(tab, "effectnameParameters");
        // Strobe has parameters, so the wizard shows a page with Rate and Invert fields.
        LoopEffectWizard wizard = chooseEffect(tab, "Strobe");
        waitFor("the parameters page", () -> wizard.lookup("#Rate") != null);
        JFXTextField rate = fx(() -> (JFXTextField) wizard.lookup("#Rate"));
        run(() -> {
            // A rate of 40 is sent and refused; the alert names the allowed range, 1 to 25.
            rate.setText("40");
            ((JFXCheckBox) wizard.lookup("#Invert")).setSelected(true);
            button(wizard, "_Next").fire();
        });
        waitFor("the device's refusal", () -> alert("Rate must be from 1 to 25") != null);
        run(() -> {
            alert("Rate must be from 1 to 25").close();
            // 12 lies within 1 to 25, so the device accepts it.
            rate.setText("12");
            button(wizard, "_Next").fire();
        });
        finish(wizard);
        // The player tab lists each parameter as a label, joined here as "Rate: 12 Invert: true".
        waitFor("Strobe on the player tab", () -> effect.getText().equals("Strobe") && texts(values).equals("Rate: 12 Invert: true"));

        // Reverse has no parameters, so the wizard is finished straight after the effect page, and
        // the parameter box empties.
        finish(chooseEffect(tab, "Reverse"));
        waitFor("Reverse on the player tab", () -> effect.getText().equals("Reverse") && values.getChildren().isEmpty());

        // the player tab made anew after leaving the Scenes tab still names the running effect
        Program.open("Scanner", "scanner_table");
        Label again = in(playerTab(1), "effectnameLabel");
        waitFor("Reverse on the new player tab", () -> "Reverse".equals(again.getText()));
    }

    /** Opens the wizard with "set effect", picks the effect and goes on. */
    private static LoopEffectWizard chooseEffect(Tab tab, String name) throws Exception {
        // The wizard is added to the root node's children, so it is found there by type.
        JFXButton setEffect = in(tab, "setEffectButton");
        run(setEffect::fire);
        LoopEffectWizard wizard = fx(() -> (LoopEffectWizard) Main.getRootNode().getChildren().stream()
                .filter(LoopEffectWizard.class::isInstance).findFirst().orElseThrow());
        // radio gives null until a button with this name exists, so this waits for the effect
        // list.
        waitFor("the effect " + name, () -> radio(wizard, name) != null);
        run(() -> {
            radio(wizard, name).setSelected(true);
            button(wizard, "_Next").fire();
        });
        return wizard;
    }

    /** Waits until the wizard shows the effect applied, then finishes it. */
    private static void finish(LoopEffectWizard wizard) throws Exception {
        // Finish is enabled once the effect is applied.
        waitFor("the effect applied", () -> !button(wizard, "_Finish").isDisabled());
        run(() -> button(wizard, "_Finish").fire());
        waitFor("the wizard closed", () -> !Main.getRootNode().getChildren().contains(wizard));
    }

    private static JFXButton button(Node wizard, String text) {
        // Matches the exact text, mnemonic underscore included, as in "_Next"; orElseThrow fails
        // the test if no button matches.
        return (JFXButton) wizard.lookupAll(".button").stream().filter(b -> text.equals(((JFXButton) b).getText())).findFirst().orElseThrow();
    }

    private static JFXRadioButton radio(Node wizard, String text) {
        // Unlike button, gives null when absent, so waits can poll it.
        return (JFXRadioButton) wizard.lookupAll(".radio-button").stream().filter(b -> text.equals(((JFXRadioButton) b).getText())).findFirst().orElse(null);
    }

    /** The open alert dialog whose text holds this part, or null. */
    private static JFXDialog alert(String part) {
        // Wizards are JFXDialogs too, so they are excluded; a dialog matches when one of its Text
        // nodes contains the part.
        return (JFXDialog) Main.getRootNode().getChildren().stream()
                .filter(n -> n instanceof JFXDialog && !(n instanceof LoopEffectWizard))
                .filter(n -> n.lookupAll("Text").stream().anyMatch(t -> ((Text) t).getText().contains(part)))
                .findFirst().orElse(null);
    }

    private static String texts(VBox box) {
        // Joins the label texts in scene-graph order with single spaces.
        return box.lookupAll(".label").stream().map(l -> ((Label) l).getText()).collect(Collectors.joining(" "));
    }

    private static boolean playingIcon(Node scanner) {
        // String.valueOf turns a null URL into "null", so an image without a URL does not fail the
        // check.
        return scanner.lookupAll(".image-view").stream().map(n -> ((ImageView) n).getImage())
                .anyMatch(image -> image != null && String.valueOf(image.getUrl()).endsWith("icons8-play-32_red.png"));
    }

    /** Opens the Scenes tab and the sub-tab of the player with this 0-based index. */
    private static Tab playerTab(int index) throws Exception {
        // Waits for both player sub-tabs, since get(index) would fail on a shorter list.
        TabPane players = Program.open("Scenes", "tabPane");
        waitFor("the player tabs", () -> players.getTabs().size() == 2);
        return fx(() -> {
            players.getSelectionModel().select(index);
            return players.getTabs().get(index);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T in(Tab tab, String id) throws Exception {
        // Looks up only inside this tab's content, so ids that both player tabs share resolve to
        // this player's node.
        return fx(() -> (T) tab.getContent().lookup("#" + id));
    }

    private static void click(Node node) throws Exception {
        // A MOUSE_CLICKED event with the primary button down, one click, zero coordinates and
        // stillSincePress set, fired straight at the node.
        run(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null)));
    }
}
