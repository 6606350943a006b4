/*
 * Stand-in for the timepickerwithseconds library's TimePicker: only the members this app and the
 * library's dialog call. A time picker with hour, minute and second fields, built in code from
 * NumberPickers (no layout resources); in 12-hour mode it adds an AM/PM field.
 */
package com.ikovac.timepickerwithseconds.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class TimePicker extends LinearLayout {

	private final NumberPicker mHourPicker;
	private final NumberPicker mMinutePicker;
	private final NumberPicker mSecondPicker;
	private final NumberPicker mAmPmPicker;
	private boolean mIs24HourView = true;

	public TimePicker(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);

		NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return String.format(Locale.US, "%02d", value);
			}
		};

		mHourPicker = new NumberPicker(context);
		mHourPicker.setMinValue(0);
		mHourPicker.setMaxValue(23);
		mHourPicker.setFormatter(twoDigits);
		addView(mHourPicker);
		addView(separator(context));

		mMinutePicker = new NumberPicker(context);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		mMinutePicker.setFormatter(twoDigits);
		addView(mMinutePicker);
		addView(separator(context));

		mSecondPicker = new NumberPicker(context);
		mSecondPicker.setMinValue(0);
		mSecondPicker.setMaxValue(59);
		mSecondPicker.setFormatter(twoDigits);
		addView(mSecondPicker);

		mAmPmPicker = new NumberPicker(context);
		mAmPmPicker.setMinValue(0);
		mAmPmPicker.setMaxValue(1);
		mAmPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());
		mAmPmPicker.setVisibility(GONE);
		addView(mAmPmPicker);
	}

	private static TextView separator(Context context) {
		TextView separator = new TextView(context);
		separator.setText(":");
		return separator;
	}

	/**
	 * Switches between 0-23 hours and 1-12 hours with AM/PM, keeping the time shown.
	 */
	public void setIs24HourView(boolean is24HourView) {
		if (is24HourView == mIs24HourView) {
			return;
		}
		int hour = getCurrentHour();
		mIs24HourView = is24HourView;
		if (is24HourView) {
			mHourPicker.setMinValue(0);
			mHourPicker.setMaxValue(23);
			mAmPmPicker.setVisibility(GONE);
		} else {
			mHourPicker.setMinValue(1);
			mHourPicker.setMaxValue(12);
			mAmPmPicker.setVisibility(VISIBLE);
		}
		setCurrentHour(hour);
	}

	public boolean is24HourView() {
		return mIs24HourView;
	}

	/**
	 * The hour of the day, 0-23, in either mode.
	 */
	public Integer getCurrentHour() {
		int hour = mHourPicker.getValue();
		if (mIs24HourView) {
			return hour;
		}
		// 12 AM is 0 h and 12 PM is 12 h.
		return hour % 12 + (mAmPmPicker.getValue() == 1 ? 12 : 0);
	}

	public void setCurrentHour(Integer hourOfDay) {
		if (mIs24HourView) {
			mHourPicker.setValue(hourOfDay);
		} else {
			int hour = hourOfDay % 12;
			mHourPicker.setValue(hour == 0 ? 12 : hour);
			mAmPmPicker.setValue(hourOfDay >= 12 ? 1 : 0);
		}
	}

	public Integer getCurrentMinute() {
		return mMinutePicker.getValue();
	}

	public void setCurrentMinute(Integer minute) {
		mMinutePicker.setValue(minute);
	}

	public Integer getCurrentSeconds() {
		return mSecondPicker.getValue();
	}

	public void setCurrentSeconds(Integer seconds) {
		mSecondPicker.setValue(seconds);
	}
}
