/*
 * Compares the RFID numbers a task expects with those it has received, using the column ids from
 * the user's RFID settings. parseTask replaces both maps on every call, so a map a caller already
 * holds keeps the earlier results; the getters return the live maps. The expected map ends with
 * true for each expected number that was received and false for each that was not.
 */
package eu.rallanor.rfid.parsers;

import com.google.common.collect.Iterables;

import eu.rallanor.attributes.data.Values;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserSettings;
import eu.rallanor.task.data.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskRFIDParser {

	private Map<String, String> mGotRfidMap = new HashMap<String, String>();
	private Map<String, Boolean> mExpectedRfidMap = new HashMap<String, Boolean>();

	public TaskRFIDParser() {
	}

	public Map<String, String> getReceivedRfidMap() {
		return mGotRfidMap;
	}

	public Map<String, Boolean> getExpectedRfidMap() {
		return mExpectedRfidMap;
	}

	public void parseTask(Task task, Settings settings) {
		mGotRfidMap = new HashMap<String, String>();
		mExpectedRfidMap = new HashMap<String, Boolean>();

		UserSettings.RfidSettings rfidSettings = settings.userSettings.programSettings.rfid;
		// Both column ids must be positive; otherwise both maps stay empty.
		if (rfidSettings != null && rfidSettings.expected > 0 && rfidSettings.receivedSettings != null && rfidSettings.receivedSettings.RFID > 0) {

			String rfidReceivedColumnName = rfidSettings.receivedSettings.RFID.toString();
			String rfidExpectedColumnName = rfidSettings.expected.toString();

			Values values = task.getValues();
			Iterable<String> taskExpectedRfids = getTaskExpectedRfids(values, rfidExpectedColumnName);
			Iterable<Object> taskReceivedRfids = getTaskReceivedRfids(values, rfidReceivedColumnName);

			// each received entry is a row whose first element is the RFID number
			for (List received : (Iterable<List>) (Iterable<?>) taskReceivedRfids) {
				((Map) mGotRfidMap).put(received.get(0), received.get(0));
			}

			// Without an expected column, only the received map is filled.
			if (taskExpectedRfids == null) {
				return;
			}

			Iterator<String> iter = taskExpectedRfids.iterator();
			while (iter.hasNext()) {
				String expected = iter.next();
				String[] split = expected.split(",");

				// One expected value may list several numbers, so "A1, B2" yields the keys A1 and
				// B2.
				for (String string : split) {
					mExpectedRfidMap.put(string.trim(), true);
				}
			}

			// Putting a value for an existing key is no structural change, so updating while
			// walking the key set is allowed. With only A1 received, the result is {A1=true,
			// B2=false}.
			for (String rfidNumber : mExpectedRfidMap.keySet()) {
				if (!mGotRfidMap.containsKey(rfidNumber)) {
					mExpectedRfidMap.put(rfidNumber, false);
				}
			}
			return;
		}
	}

	/**
	 * Returns the flattened values of the first group, in table then row order, that has the
	 * expected column, or null when no group has it.
	 */
	private Iterable<String> getTaskExpectedRfids(Values values, String rfidExpectedColumnName) {
		Iterable<String> result = null;
		for (String tableName : values.getTables()) {
			for (String groupId : values.getRows(tableName)) {
				Values.ColumnGroupValueMap columnGroup = values.getColumnGroupValueMap(tableName, groupId);
				if (columnGroup.containsKey(rfidExpectedColumnName)) {
					result = Iterables.concat(columnGroup.get(rfidExpectedColumnName).values());
					break;
				}
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

	/**
	 * Finds the first table that has the received column in any row, then joins that column's
	 * values from every row of that table, skipping rows without it. Returns an empty list when no
	 * table has the column.
	 */
	private Iterable<Object> getTaskReceivedRfids(Values values, String receivedColumnName) {

		Iterable<Object> result = new ArrayList<Object>();
		boolean found = false;

		tableLoop: for (String tableName : values.getTables()) {
			for (String groupId : values.getRows(tableName)) {
				Values.ColumnGroupValueMap columnGroup = values.getColumnGroupValueMap(tableName, groupId);
				if (columnGroup.containsKey(receivedColumnName)) {
					found = true;
					break;
				}
			}
			if (found) {
				for (String groupId : values.getRows(tableName)) {
					Values.ColumnGroupValueMap columnGroup = values.getColumnGroupValueMap(tableName, groupId);
					Values.ColumnValueMap col = columnGroup.get(receivedColumnName);
					if (col == null)
						continue;
					result = Iterables.concat(result, col.values());
				}
				break tableLoop;
			}
		}
		return result;

	}
}
