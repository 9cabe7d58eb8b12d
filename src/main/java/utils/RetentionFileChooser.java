/*
 * One open dialog shared by all callers, which reopens in the folder of the last file chosen.
 */
package utils;

import java.io.File;

import javafx.beans.property.SimpleObjectProperty;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * A file chooser that opens in the folder of the file chosen last.
 */
public class RetentionFileChooser {
    private static final SimpleObjectProperty<File> lastKnownDirectory = new SimpleObjectProperty<>();
    private static FileChooser chooser;

    public static File showOpenDialog(Window owner) {
        if (chooser == null) {
            chooser = new FileChooser();
            // Bound, not set, so every later change of lastKnownDirectory reaches the dialog.
            chooser.initialDirectoryProperty().bind(lastKnownDirectory);
        }
        File file = chooser.showOpenDialog(owner);
        // A cancelled dialog returns null and keeps the old folder.
        if (file != null) {
            lastKnownDirectory.set(file.getParentFile());
        }
        return file;
    }
}
