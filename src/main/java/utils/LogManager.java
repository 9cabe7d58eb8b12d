/*
 * Appends INFO messages to default.log through a shared static logger that exists only once a
 * LogManager has been constructed; log calls made before then do nothing.
 */
package utils;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager {

    private static Logger logger;

    public LogManager() {

        boolean append = true;
        try {
            // Append mode keeps entries from earlier runs in the file.
            FileHandler handler = new FileHandler("default.log", append);
            logger = Logger.getLogger("com.manima.LogManager");
            logger.addHandler(handler);
        } catch (IOException e) {
            System.out.println("failed to open log file");
            e.printStackTrace();
        }
    }

    public static void log(String message) {

        if (logger != null)
            logger.log(Level.INFO, message);

    }
}
