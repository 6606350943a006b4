package eu.rallanor.rfid.parsers;

import com.google.common.base.Function;

import eu.rallanor.rfid.RFID;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class CTraceRFIDParser extends AbstractRFIDParser {

	private static final int RFID_COLUMN = 4;

	public CTraceRFIDParser(RFIDResourceReader resourceReader) {
		super(resourceReader);
	}

	@Override
	protected CSVFormat getFormat() {
		// Plain comma format, with no quote character set.
		return CSVFormat.newFormat(',');
	}

	@Override
	protected Function<CSVRecord, RFID> getConverter() {
		return new Function<CSVRecord, RFID>() {

			@Override
			public RFID apply(CSVRecord input) {
				RFID registry = new RFID();
				// Only the fifth column is read; the date is when the file is read, the weight stays
				// unset and the error code is the empty one, as the device reports no errors.
				registry.rfid = input.get(RFID_COLUMN);
				registry.date = new Date();
				registry.errorCode = "";
				registry.errorDescr = "";
				registry.fileName = CTraceRFIDParser.this.fileName;
				// remove all spaces
				registry.rfid = registry.rfid.replaceAll("\\s+", "");
				return registry;
			}
		};
	}

	@Override
	public List<RFID> filterEmptyWeights(List<RFID> list) {
		// This format never produces weighted entries, so the result is always empty.
		return new ArrayList<RFID>();
	}

}
