/*
 * Checks that the Debug tab shows only the lines of the selected device: lines starting with
 * "Magnus [" for the host and "Pollux [" for the extension.
 */
package com.mirivik.configurator.controllers;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DebugTest {

    @BeforeAll
    static void start() throws Exception {
        Program.start();
    }

    @Test
    void debugTabShowsTheSelectedDevicesLinesOnly() throws Exception {
        Program.select(Program.HOST_MAC);
        TextArea log = Program.open("Debug", "logBox");
        Program.waitFor("the host's lines", () -> log.getText().contains("Magnus [") && log.getText().contains("getErrorList"));
        // Checked after the wait, once the host's lines have arrived.
        assertFalse(Program.fx(log::getText).contains("Pollux ["));

        Program.select(Program.EXTENSION_MAC);
        TextArea extensionLog = Program.open("Debug", "logBox");
        // Both conditions are polled together, so the host's lines must be gone from the tab, not
        // just joined by the extension's.
        Program.waitFor("the extension's own lines", () -> extensionLog.getText().contains("Pollux [") && !extensionLog.getText().contains("Magnus ["));
    }
}
