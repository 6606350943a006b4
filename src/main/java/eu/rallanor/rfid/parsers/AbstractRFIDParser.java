/*
 * Reads a source through an RFIDResourceReader, parses it with the subclass's CSV format and maps
 * every record to an RFID with the subclass's converter. The reader is closed whether or not
 * parsing succeeds. parse stores its options argument in the public fileName field before
 * converting, so a converter that reads that field sees the value of the current call.
 */
package eu.rallanor.rfid.parsers;

import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import eu.rallanor.rfid.RFID;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public abstract class AbstractRFIDParser implements RFIDParser{

	private static final String TAG = "AbstractRFIDParser";

	private RFIDResourceReader mResourceReader;

	protected abstract Function<CSVRecord, RFID> getConverter();
	protected abstract CSVFormat getFormat();

	public String fileName;

	public AbstractRFIDParser(RFIDResourceReader resourceReader) {
		mResourceReader = resourceReader;
	}

	@Override
	public List<RFID> parse(String fileName, String options) throws IOException {
		// The reader is opened before the try block, so a failure to open throws IOException and
		// leaves nothing to close.
		Reader reader = mResourceReader.read(fileName);
		this.fileName = options;
		try {
			List<CSVRecord> records = Lists.newArrayList(getFormat().parse(reader));
			// Lists.transform returns a lazy view, so its result is copied into a list and the
			// converter runs once per record.
			return Lists.newArrayList(Lists.transform(records, 	getConverter()));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// A failure while closing is only logged, so the parsed list is still
					// returned.
					Log.e(TAG, "Error", e);
				}
			}
		}
	}

	@Override
	public List<RFID> filterEmptyWeights(List<RFID> list) {
		List<RFID> filtered = new ArrayList<RFID>();
		// Keeps only entries whose weight is exactly 0.0; Double.equals is false for a null
		// weight, so such entries are dropped.
		Double value = new Double(0);
		for (RFID rfid : list) {
			if(value.equals(rfid.weight)) {
				filtered.add(rfid);
			}
		}
		return filtered;
	}

}
