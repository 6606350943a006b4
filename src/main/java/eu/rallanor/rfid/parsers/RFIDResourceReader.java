/*
 * Opens a named source as a character stream for the parsers.
 */
package eu.rallanor.rfid.parsers;

import java.io.IOException;
import java.io.Reader;

public interface RFIDResourceReader {
	Reader read(String source) throws IOException;
}
