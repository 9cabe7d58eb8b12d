/*
 * Callbacks the firmware updater uses to report errors, success, upload progress and status text.
 */
package com.mirivik.configurator.manima;

public interface ManimaInterfaceUpdaterInterface {
    void errorCallback(String error);
    void successCallback();
    void updateProgress(double progress);
    void setStatusString(String status);
}
