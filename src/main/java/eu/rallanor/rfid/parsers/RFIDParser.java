/*
 * Contract for turning a named source into RFID entries and filtering such lists.
 */
package eu.rallanor.rfid.parsers;

import eu.rallanor.rfid.RFID;

import java.io.IOException;
import java.util.List;

public interface RFIDParser {

	List<RFID> parse(String fileName, String options) throws IOException;
	List<RFID> filterEmptyWeights(List<RFID> list);
}
