/*
 * Base for pages that follow the selected device. When the selection changes, the reachable
 * listener moves from the old device to the new one and the new device's licence options are
 * stored. The tab is shown or hidden by getLicenceForPage, and the subclass then gets
 * deviceChanged. Reachability changes then choose between showing, hiding, enabling and disabling
 * the page on the FX thread.
 */
package com.mirivik.configurator.controllers;

import com.google.inject.Inject;
import com.mirivik.configurator.manima.LicenceOptions;
import com.mirivik.configurator.manima.ManimaInterface;
import com.mirivik.configurator.services.SelectedInterfaceService;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.Initializable;

public abstract class PageController implements Initializable {

    @Inject
    protected Maincontroller main;
    @Inject
    protected SelectedInterfaceService selectedInterfaceService;

    /**
     * reachableListener passes the stored licenceOptions even when it is null, so implementations
     * can receive null.
     */
    abstract boolean getLicenceForPage(LicenceOptions licenceOptions);

    abstract void showPage();
    abstract void hidePage(String errorMessage);
    abstract void enablePage();
    abstract void disablePage(String errorMessage);

    abstract void deviceChanged(ManimaInterface oldInterface, ManimaInterface newInterface, boolean tabEnabled);

    void pageActivated() {};
    void pageDeactivated() {};

    //Some pages are always enabled whether the device is reachable or not.
    boolean pageActiveWhenNotReachable() {
        return false;
    }

//    ============================= event listeners ============================

    ChangeListener<Boolean> reachableListener = (observable, oldValue, newValue) -> reachableListener(observable, oldValue, newValue);

    /**
     * Options of the last selected non-null device; left unchanged when the selection becomes
     * null.
     */
    LicenceOptions licenceOptions;

    /**
     * Reachable: licensed pages are shown and enabled, others hidden and disabled. Unreachable:
     * pages that opt in stay active; licensed pages are shown disabled with a reachability
     * message; the rest are hidden and disabled.
     */
    private void reachableListener(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        Platform.runLater(() -> {
            if(newValue) {
                if(getLicenceForPage(licenceOptions)) {
                    showPage();
                    enablePage();
                }else {
                    hidePage("Your device does not support this feature");
                    disablePage("Your device does not support this feature");
                }
            }
            else {
                if(pageActiveWhenNotReachable()) {
                    showPage();
                    enablePage();
                } else {
                    if(getLicenceForPage(licenceOptions)) {
                        disablePage("The device is not reachable");
                        showPage();
                    }
                    else {
                        hidePage("Your device does not support this feature");
                        disablePage("Your device does not support this feature");
                    }
                }
            }
        });
    }

//    ============================= initialise =================================

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        selectedInterfaceService.getSelectedInterfaceObserver().addListener((observable, oldValue, newValue) -> {
            if(oldValue != null) {
                oldValue.isReachable.removeListener(reachableListener);
            }

            boolean tab_enabled = false;
            String tooltipText = "Select a device first";

            if(newValue != null){
                licenceOptions = newValue.getSettings().getLicenceOptions();
                if(licenceOptions != null) {
                    tab_enabled = getLicenceForPage(licenceOptions);
                }
                tooltipText = "Your device does not support this feature";

                newValue.isReachable.addListener(reachableListener);
                // addListener does not report the current value, so the handler is called once by
                // hand to apply the present reachability.
                reachableListener(newValue.isReachable, null, newValue.isReachable.getValue());
            }

            // With no device selected the page is hidden with "Select a device first"; with a
            // device, the licence alone decides here.
            if(!tab_enabled) {
                hidePage(tooltipText);
            }else{
                showPage();
            }

            // Called last, so subclasses see the tab state already applied; tab_enabled is false
            // when newValue is null.
            deviceChanged(oldValue, newValue, tab_enabled);
        });
    }
}
