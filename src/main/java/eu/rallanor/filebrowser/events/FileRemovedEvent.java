/*
 * Immutable event, posted on the default EventBus, that carries the File whose remove button was
 * pressed in a file row.
 */
package eu.rallanor.filebrowser.events;

import java.io.File;

public class FileRemovedEvent {
    private final File mFile;

    public File getFile() {
        return mFile;
    }

    public FileRemovedEvent(File file) {
        mFile = file;
    }
}
