/*
 * Opens a named file as a buffered character reader, failing with an IOException that names the
 * file when it is missing or unreadable.
 */
package eu.rallanor.rfid.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class RFIDFileResourceReader implements RFIDResourceReader {

	@Override
	public Reader read(String fileName) throws IOException {
		File f = new File(fileName);
		if (!f.canRead()) {
			throw new IOException("Unable to read file: " + fileName);
		}
		return new BufferedReader(new FileReader(fileName));
	}
}
