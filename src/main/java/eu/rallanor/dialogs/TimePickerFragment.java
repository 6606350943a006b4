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

    private DateTime mDate;

    private TimePickerDialog.OnTimeSetListener mListener;

    public void setDate(DateTime pDate) {
        mDate = pDate;
    }

    public void setListener(TimePickerDialog.OnTimeSetListener pListener) {
        mListener = pListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(), mListener, mDate.getHour(), mDate.getMinute(),
                DateFormat.is24HourFormat(getActivity()));
    }
}
