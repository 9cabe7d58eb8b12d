/*
 * Holds the observable state of the recorder: file name, recording status, synchronised-recording
 * status, slave count, an error text and a list of sync recording errors. Each status enum is kept
 * both as a plain field and as a string property for display, and its setter updates both
 * together.
 */
package com.mirivik.configurator.manima;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Recorder {
    public enum RECORDERStatus {
        RECORDING,
        NOT_RECORDING
    }


    public enum SYNCRECORDERStatus {
        NO_ERROR,
        MALLOC_FAILED,
        START_MASTER_FAILED,
        START_SLAVE_FAILED,
        NO_PARAMS_FROM_SLAVE_STARTING,
        PARSING_STRING_FAILED,
        NO_PARAMS_FROM_SLAVE_STOPPING,
        NOT_EQUAL_FRAME_COUNT,
        UNABLE_TO_UNPACK,
        NO_PARAMS_FROM_SLAVE_STARTPLAYBACK,
        STARTING_MASTER_FAILED;
    }

    public SimpleStringProperty filename = new SimpleStringProperty();
    public SimpleStringProperty statusString = new SimpleStringProperty();
    public RECORDERStatus status = RECORDERStatus.NOT_RECORDING;
    /**
     * Starts at NO_ERROR, while the string property beside it has no value until setSyncStatus is
     * called.
     */
    public SYNCRECORDERStatus syncStatus = SYNCRECORDERStatus.NO_ERROR;
    public SimpleStringProperty syncStatusString = new SimpleStringProperty();
    public SimpleIntegerProperty nbOfSlaves = new SimpleIntegerProperty();

    public SimpleStringProperty recorderError = new SimpleStringProperty();

    public ObservableList<String> syncRecordingErrors = FXCollections.observableArrayList();




    public void setFilename(String filename){
        this.filename.set(filename);
    };
    public void setStatus(RECORDERStatus status) {
        this.status = status;
        statusString.set(status.toString());
    };

    /**
     * A null status is stored as null in syncStatus while the display string gets a fixed marker
     * text, so toString is never called on null.
     */
    public void setSyncStatus(SYNCRECORDERStatus syncStatus){
        this.syncStatus = syncStatus;
        if(syncStatus == null)
            syncStatusString.set("ENUM OUT OF BOUNDS");
        else
            syncStatusString.set(syncStatus.toString());
    }

    public void setRecorderError(String error){
        recorderError.set(error);
    }

    public void setNbOfSlaves(int count){ nbOfSlaves.set(count); }


}
