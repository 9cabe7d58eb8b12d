/*
 * Checks the first window: the Scanner and About tabs exist, the About page reports a version
 * starting with 6, and the Scanner reports two discovered devices.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartupTest {

    @BeforeAll
    static void start() throws Exception {
        Program.start();
    }

    @Test
    void mainWindowShowsScannerAndAboutTabsAndFindsTheDevices() throws Exception {
        assertNotNull(Program.fx(() -> Program.tab("Scanner")));
        Label about = Program.open("About", "versionLabel");
        assertTrue(Program.fx(about::getText).startsWith("Version 6"));
        Label count = Program.open("Scanner", "deviceCountLabel");
        // The count changes as discovery goes on, so it is polled rather than read once.
        Program.waitFor("the device count", () -> count.getText().equals("2 devices discovered"));
    }
}
