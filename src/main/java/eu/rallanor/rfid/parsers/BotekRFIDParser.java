/*
 * Turns each tab-separated record from the device into an RFID: the tag with all whitespace
 * removed, the weight rounded up, a timestamp from the date and time columns, the error code and
 * description only when BotekRFIDErrors knows the code, optional coordinates, and the fileName
 * that AbstractRFIDParser.parse set before converting. Every field except the tag has its own try
 * block, so one bad column falls back or is logged without losing the record.
 */
package eu.rallanor.rfid.parsers;

import android.util.Log;

import com.google.common.base.Function;

import eu.rallanor.rfid.RFID;
import eu.rallanor.utils.DDMToDD;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Usage of Commons CSV in BotekRFIDParser
 */
public class BotekRFIDParser extends AbstractRFIDParser{

    private static final String TAG = "BotekRFIDParser";

    private static final int RFID_COLUMN = 0;
    private static final int WEIGHT_COLUMN = 1;
    private static final int DATE_COLUMN = 2;
    private static final int DATE_TIME_COLUMN = 3;
    private static final int ERROR_CODE_COLUMN = 4;
    private static final int ERROR_CODE_DESCR_COLUMN = 5;
    private static final int LATITUDE_COLUMN = 8;
    private static final int LONGITUDE_COLUMN = 9;

    private static final BotekRFIDErrors errors = new BotekRFIDErrors();
    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public BotekRFIDParser(RFIDResourceReader resourceReader) {
        super(resourceReader);
    }

    @Override
    protected CSVFormat getFormat() {
        return CSVFormat.TDF;
    }

    @Override
    protected Function<CSVRecord, RFID> getConverter() {
        return new Function<CSVRecord, RFID>() {
            @Override
            public RFID apply(CSVRecord input) {
                RFID registry = new RFID();
                registry.rfid = input.get(RFID_COLUMN);
                // remove all spaces
                registry.rfid = registry.rfid.replaceAll("\\s+","");
                try {
                    // A comma decimal separator becomes a dot before rounding up, so "12,3" gives
                    // 12.3 and then 13.0; a missing or unparseable column gives 0.
                    registry.weight = Math.ceil(Double.parseDouble(input.get(WEIGHT_COLUMN).replace(',', '.')));
                } catch (Exception e) {
                    registry.weight = 0d;
                }
                try {
                    // The two columns joined by one space must match yyyy-MM-dd HH:mm:ss; a
                    // missing column or a mismatch stores the time of conversion instead.
                    String datePart = input.get(DATE_COLUMN);
                    String timePart = input.get(DATE_TIME_COLUMN);
                    String dateTime = datePart + " " + timePart;
                    registry.date = format.parse(dateTime);
                } catch (Exception e) {
                    registry.date = new Date();
                }
                try {
                    String errorCode = input.get(ERROR_CODE_COLUMN);
                    String errorCodeDescr = input.get(ERROR_CODE_DESCR_COLUMN);
                    // A code unknown to BotekRFIDErrors is stored as empty strings, the same as a
                    // missing column.
                    if (errors.isError(errorCode)) {
                        registry.errorCode = errorCode;
                        registry.errorDescr = errorCodeDescr;
                    } else {
                        registry.errorCode = "";
                        registry.errorDescr = "";
                    }
                } catch (Exception e) {
                    registry.errorCode = "";
                    registry.errorDescr = "";
                }
                // Coordinates are read from columns 8 and 9 as plain numbers, and each then goes
                // through DDMToDD.convert via its string form and is parsed back. If any step
                // throws, the failure is logged and whatever was assigned before it stays.
                if (input.size() > 7) { //gps data available
                    try {
                        registry.latitude = Double.parseDouble(input.get(LATITUDE_COLUMN));
                        registry.longitude = Double.parseDouble(input.get(LONGITUDE_COLUMN));
                        registry.latitude = Double.parseDouble(DDMToDD.convert(registry.latitude.toString()));
                        registry.longitude = Double.parseDouble(DDMToDD.convert(registry.longitude.toString()));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse latitude/longitude", e);
                    }
                }
                registry.fileName = BotekRFIDParser.this.fileName;
                return registry;
            }

        };
    }
}
