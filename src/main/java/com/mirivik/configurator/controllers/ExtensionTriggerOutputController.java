/*
 * A page with no behaviour: it never passes the licence check and ignores every page and device
 * event.
 */
package com.mirivik.configurator.controllers;

import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;

public class ExtensionTriggerOutputController extends PageController {
    @Override
    boolean getLicenceForPage(LicenceOptions options) {
        // Always false, whatever licence options are given.
        return false;
    }

    @Override
    void showPage() {}

    @Override
    void hidePage(String message) {}

    @Override
    void enablePage() {}

    @Override
    void disablePage(String message) {}

    @Override
    void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled) {}
}
