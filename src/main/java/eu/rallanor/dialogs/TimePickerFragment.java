package eu.rallanor.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import hirondelle.date4j.DateTime;

import org.androidannotations.annotations.EFragment;

/**
 * Picks an hour and minute, starting from the given date-time; the listener gets the picked time.
 */
@EFragment
public class TimePickerFragment extends DialogFragment {

    private static final String STATE_DATE = "date";

    private DateTime mDate;

    private TimePickerDialog.OnTimeSetListener mListener;

    public void setDate(DateTime pDate) {
        mDate = pDate;
    }

    public void setListener(TimePickerDialog.OnTimeSetListener pListener) {
        mListener = pListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDate != null) {
            outState.putString(STATE_DATE, mDate.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDate == null && savedInstanceState != null && savedInstanceState.getString(STATE_DATE) != null) {
            mDate = new DateTime(savedInstanceState.getString(STATE_DATE));
        }
        return new TimePickerDialog(getActivity(), mListener, mDate.getHour(), mDate.getMinute(),
                DateFormat.is24HourFormat(getActivity()));
    }
}
