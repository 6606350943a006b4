package eu.rallanor.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import com.ikovac.timepickerwithseconds.view.MyTimePickerDialog;

import hirondelle.date4j.DateTime;

import org.androidannotations.annotations.EFragment;

/**
 * Picks an hour, minute and second, starting from the given date-time; the listener gets the
 * picked time.
 */
@EFragment
public class FullTimePickerFragment extends DialogFragment {

    private static final String STATE_DATE = "date";

    private DateTime mDate;

    private MyTimePickerDialog.OnTimeSetListener mListener;

    public void setDate(DateTime pDate) {
        mDate = pDate;
    }

    public void setListener(MyTimePickerDialog.OnTimeSetListener pListener) {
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
        return new MyTimePickerDialog(getActivity(), mListener, mDate.getHour(), mDate.getMinute(),
                mDate.getSecond(), DateFormat.is24HourFormat(getActivity()));
    }
}
