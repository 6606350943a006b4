/*
 * Stand-in for the timepickerwithseconds library's MyTimePickerDialog: only the members this app
 * calls. An AlertDialog holding a TimePicker with seconds; OK reports the picked time to the
 * OnTimeSetListener, Cancel just closes it.
 */
package com.ikovac.timepickerwithseconds.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * Called with the picked time when the dialog's OK button is pressed.
	 */
	public interface OnTimeSetListener {

		void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
	}

	private final TimePicker mTimePicker;
	private final OnTimeSetListener mCallback;

	public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay,
			int minute, int seconds, boolean is24HourView) {
		super(context);
		mCallback = callBack;

		mTimePicker = new TimePicker(context);
		mTimePicker.setIs24HourView(is24HourView);
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
		mTimePicker.setCurrentSeconds(seconds);
		setView(mTimePicker);

		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mCallback != null) {
			mTimePicker.clearFocus();
			mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
					mTimePicker.getCurrentMinute(), mTimePicker.getCurrentSeconds());
		}
	}
}
