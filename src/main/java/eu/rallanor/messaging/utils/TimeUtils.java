/*
 * Formats a date4j timestamp relative to the current moment in a given zone. A time from today
 * shows only the time, an earlier day in the same year adds day and month, and a time from another
 * year shows the full date.
 */
package eu.rallanor.messaging.utils;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

public final class TimeUtils {

	/**
	 * In date4j, hh is the 24-hour hour, so these formats print 14:05, not 02:05.
	 */
	private static final String TIME_FORMAT = "hh:mm";
	private static final String DATE_TIME_FORMAT = "DD/MM hh:mm";
	private static final String FULL_DATE_TIME_FORMAT = "DD/MM/YYYY hh:mm";

	private TimeUtils() {
	}

	public static String getTimeString(DateTime timestamp, TimeZone timeZone) {
		String timeString = TIME_FORMAT;

		DateTime now = DateTime.now(timeZone);
		// The year is checked first, so a timestamp from another year always gets the full format.
		if (!timestamp.getYear().equals(now.getYear())) {
			timeString = FULL_DATE_TIME_FORMAT;
		} else if (!timestamp.isSameDayAs(now)) {
			timeString = DATE_TIME_FORMAT;
		}

		return timestamp.format(timeString);
	}
}
