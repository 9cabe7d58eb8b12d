package com.mirivik.configurator.controllers;

import com.mirivik.configurator.main.Main;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.ManimaInterfaceService;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;

import standin.StandInDevice;
import utils.LogManager;

/**
 * Starts the stand-in devices and the program as Main does, once for all tests, and drives the program as a user would.
 */
public final class Program {
    public static final String HOST_MAC = "02:FC:00:00:00:10";
    public static final String EXTENSION_MAC = "02:FC:00:00:00:20";
    private static StandInDevice standIn;

    private Program() {
    }

    public static synchronized StandInDevice start() throws Exception {
        if (standIn == null) {
            standIn = StandInDevice.start(Paths.get("stubs/devices.json"));
            new LogManager();
            Main.setCurrentProcessExplicitAppUserModelID(Main.class.getName());
            Thread launcher = new Thread(() -> Application.launch(Main.class), "launcher");
            launcher.setDaemon(true);
            launcher.start();
            for (int i = 0; i < 300 && Main.getRootNode() == null; i++) {
                Thread.sleep(100);
            }
            waitFor("the main window", () -> Main.getRootNode().getScene().getWindow().isShowing());
            // no device is selected yet: the header shows no error icon
            if (fx(() -> Main.getRootNode().lookup("#errorIcon").isVisible())) {
                throw new AssertionError("the error icon is shown before a device is selected");
            }
            waitFor("both devices", () -> device(HOST_MAC) != null && device(EXTENSION_MAC) != null);
        }
        return standIn;
    }

    public static <T> T fx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    public static void run(Runnable work) throws Exception {
        fx(() -> {
            work.run();
            return null;
        });
    }

    /** Runs the work on the FX thread and gives what the listeners it set off threw there (JavaFX hands that to the thread's handler). */
    public static List<Throwable> thrownBy(Runnable work) throws Exception {
        return fx(() -> {
            List<Throwable> thrown = new ArrayList<>();
            Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
            try {
                work.run();
            } finally {
                Thread.currentThread().setUncaughtExceptionHandler(handler);
            }
            return thrown;
        });
    }

    /** Waits until the condition, read on the FX thread, holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(fx(condition))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static <T> T get(Class<T> type) {
        return Main.getInjectorStatic().getInstance(type);
    }

    /** The program's interface for the stand-in device with this MAC address. */
    public static ManimaInterface device(String mac) {
        return get(ManimaInterfaceService.class).getManimaInterface(mac);
    }

    public static TabPane mainTabs() {
        return (TabPane) Main.getRootNode().lookup("#main_tabpane");
    }

    public static String title(Tab tab) {
        return ((Label) ((BorderPane) tab.getGraphic()).getBottom()).getText();
    }

    /** The main tab with this title, if it is shown. */
    public static Tab tab(String title) {
        return mainTabs().getTabs().stream().filter(tab -> title(tab).equals(title)).findFirst().orElse(null);
    }

    /** Opens the main tab with this title, as a click on it does, and gives the node with this fx:id in it. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T open(String title, String id) throws Exception {
        waitFor("the " + title + " tab", () -> tab(title) != null && !tab(title).isDisable());
        return fx(() -> {
            mainTabs().getSelectionModel().select(tab(title));
            return (T) tab(title).getContent().lookup("#" + id);
        });
    }

    /** Selects the device in the Scanner table, as a click on its row does, and waits until it answers. */
    @SuppressWarnings("unchecked")
    public static ManimaInterface select(String mac) throws Exception {
        ManimaInterface device = device(mac);
        TreeTableView<Scannercontroller.ScannerEntry> table = open("Scanner", "scanner_table");
        waitFor("a free tab queue", () -> get(Maincontroller.class).canChangeDevice());
        run(() -> {
            for (TreeItem<Scannercontroller.ScannerEntry> item : table.getRoot().getChildren()) {
                if (item.getValue().manimaInterface.get() == device) {
                    table.getSelectionModel().select(item);
                }
            }
        });
        waitFor("the selected device", () -> get(SelectedInterfaceService.class).getSelectedInterface() == device && device.isReachable.get());
        waitFor("the tabs of the device", () -> get(Maincontroller.class).canChangeDevice());
        return device;
    }
}
