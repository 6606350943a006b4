/*
 * Checks whether every RFID tag a task expects was also received and, if not, builds a user
 * message listing the unread tags. checkIfTaskRFIDGood returns null early when the settings ask
 * for no expected or no received RFID, or when parsing yields no expected tags. Otherwise it
 * compares the parser's expected and received maps by key, and only when a tag is missing does it
 * call getMessageForTaskWithMissingRFID on the expected map.
 */
package eu.rallanor.rfid.validators;

import android.util.Log;

import eu.rallanor.R;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserSettings;
import eu.rallanor.rfid.parsers.TaskRFIDParser;
import eu.rallanor.task.data.Task;

import java.util.Map;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

//used to check if received rfid of a task is good. If not - builds a message
//listing the expected rfids that were not read
@EBean
public class TaskReceivedRFIDValidator {

    /**
     * Format string with one %s slot, filled from resources by TaskReceivedRFIDValidator_ before
     * any message is built.
     */
    @StringRes(R.string.not_all_expected_rfid_read)
    String mNotAllExpRFIDReadConst;

    public String getMessageForTaskWithMissingRFID(Map<String, Boolean> map) {
        String supposedToBeScannedItems = null;
        // Entries whose value is false count as unread, e.g. {A=true, B=false, C=false} gives "B,
        // C", in the map's own key order.
        for (String tag : map.keySet()) {
            if (map.get(tag))
                continue;
            if (supposedToBeScannedItems == null) {
                supposedToBeScannedItems = tag;
            } else {
                supposedToBeScannedItems = supposedToBeScannedItems + ", " + tag;
            }
        }
        // Null means no entry was false, so there is no message.
        if (supposedToBeScannedItems == null)
            return supposedToBeScannedItems;
        else
            return String.format(mNotAllExpRFIDReadConst, supposedToBeScannedItems);
    }

    // returns null if nothing wrong
    public String checkIfTaskRFIDGood(Task curTask, Settings settings) {
        UserSettings.RfidSettings rfidSettings = settings.userSettings.programSettings.rfid;
        if (rfidSettings == null || rfidSettings.expected <= 0)
            return null;// don't need to check anything
        if (rfidSettings.receivedSettings == null || rfidSettings.receivedSettings.RFID <= 0)
            return null; //nothing to validate (and having expected)
        TaskRFIDParser parser = new TaskRFIDParser();
        parser.parseTask(curTask, settings);
        if (parser.getExpectedRfidMap().isEmpty())
            return null;
        boolean allReceivedRFIDdone = true;
        for (String tag : parser.getExpectedRfidMap().keySet()) {
            if (!parser.getReceivedRfidMap().containsKey(tag))
                allReceivedRFIDdone = false;
        }

        if (!allReceivedRFIDdone) {
            Log.v("TEST", "display alert that missing");
            return getMessageForTaskWithMissingRFID(parser.getExpectedRfidMap());
        }
        return null;
    }
}
