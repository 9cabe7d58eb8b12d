package com.mirivik.configurator.manima;

import java.time.LocalDate;

/**
 * Data class for log entries.
 */
public class LogEntry {
    /**
     * Json command or other message to be logged
     */
    public final String contents;

    /**
     * Date the entry was created
     */
    public final LocalDate dateTime;

    /**
     * Constructor for a log entry
     * @param contents Text to log
     */
    LogEntry(String contents) {
        this.contents = contents;
        this.dateTime = LocalDate.now();
    }
}
