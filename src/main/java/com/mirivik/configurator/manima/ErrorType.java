/*
 * Represents one error or warning entry, built from JSON by a Gson deserializer in which every
 * field is optional. The message and a coarse age string derived from the time value are kept in
 * JavaFX properties. Once a date is set, timeObsProperty instead returns a second property that a
 * one-thread scheduler refreshes each second with relative time text, until close cancels the
 * task. Two static predicates separate user-facing warnings and errors from all other entries.
 */
package com.mirivik.configurator.manima;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableStringValue;

import utils.TimeFormatter;

public class ErrorType implements Serializable {

    public int time;
    public Date date;
    public String type;
    private String message;
    public String file;
    public int line;

    public SimpleStringProperty timeObserver = new SimpleStringProperty(null);
    public SimpleStringProperty prettyTimeObserver = new SimpleStringProperty(null);
    public SimpleStringProperty messageObserver = new SimpleStringProperty();

    /**
     * Each instance owns its own single-thread scheduler, used only for the pretty-time refresh.
     */
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    ScheduledFuture scheduledFuture;

    public ObservableStringValue messageObsProperty(){
        return messageObserver;
    }

    /**
     * Without a date this returns the coarse text from setTime. With a date, the first call starts
     * the once-per-second refresh, which runs immediately, and later calls reuse that task, so
     * repeated binding adds no tasks.
     */
    public SimpleStringProperty timeObsProperty() {
        if (date == null) {
            return timeObserver;
        } else {
            if (scheduledFuture == null) {
                scheduledFuture = executor.scheduleAtFixedRate(this::updateTime, 0, 1, TimeUnit.SECONDS);
            }
            return prettyTimeObserver;
        }
    }

    public ErrorType(int time, String type, String message, String file, int line) {
        this.type = type;
        this.file = file;
        this.line = line;
        setMessage(message);
        setTime(time);
    }

    public void close(){
        // Cancels with interruption and clears the handle, so a later timeObsProperty call with a
        // date starts a fresh task.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public void setMessage(String message) {
        this.message = message;
        messageObserver.set(this.message);
    }

    public String getMessage() {
        return message;
    }

    public void setTime(int time) {
        this.time = time;
        timeObserver.set(timeToString(this.time));
    }

    private String getPrettyTime(Date date) {
        return TimeFormatter.getTimeAgo(date);
    }

    /**
     * Treats time as milliseconds and truncates to the largest unit reached. For example, 999
     * gives "Now", 59999 gives "59s", 90000 gives "1m", 7200000 gives "2h" and 172800000 gives
     * "2d"; a negative value also gives "Now".
     */
    private String timeToString(int time) {
        if (time < 1000) {
            return "Now";
        } else if (time < 60000) {
            return time / 1000 + "s";
        } else if (time < 3600000) {
            return time / 1000 / 60 + "m";
        } else if (time < 3600000 * 24) {
            return time / 1000 / 60 / 60 + "h";
        } else {
            return time / 1000 / 60 / 60 / 24 + "d";
        }
    }
    
    /**
     * The type is compared without a null check, so an entry deserialized without "type" throws
     * NullPointerException in either filter.
     */
    public static Predicate<ErrorType> userMessageFilter = (error) -> !(error.type.equals("USERWARNING") || error.type.equals("USERERROR"));
    public static Predicate<ErrorType> onlyUserMessageFilter = (error) -> error.type.equals("USERWARNING") || error.type.equals("USERERROR");

    public void updateTime() {
        prettyTimeObserver.set(getPrettyTime(date));
    }

    static class errorTypeJsonDeSerializer implements JsonDeserializer<ErrorType> {

        @Override
        public ErrorType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Absent keys leave strings null and numbers zero, so an empty object gives time 0,
            // which is shown as "Now".
            String message = null;
            String type = null;
            String file = null;
            int time = 0;
            int line = 0;
            JsonObject jsonObject = json.getAsJsonObject();

            if (jsonObject.has("message")) {
                message = jsonObject.get("message").getAsString();
            }
            if (jsonObject.has("time")) {
                time = jsonObject.get("time").getAsInt();
            }
            if (jsonObject.has("type")) {
                type = jsonObject.get("type").getAsString();
            }
            if (jsonObject.has("file")) {
                file = jsonObject.get("file").getAsString();
            }
            if (jsonObject.has("line")) {
                line = jsonObject.get("line").getAsInt();
            }
            return new ErrorType(time, type, message, file, line);
        }
    }
}
