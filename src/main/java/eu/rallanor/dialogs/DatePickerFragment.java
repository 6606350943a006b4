package eu.rallanor.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

import org.androidannotations.annotations.EFragment;

/**
 * Picks a day, starting from the given date; the listener gets the picked year, month and day.
 */
@EFragment
public class DatePickerFragment extends DialogFragment {

    private Calendar mDate;

    private DatePickerDialog.OnDateSetListener mListener;

    public void setDate(Calendar pDate) {
        mDate = pDate;
    }

    public void setListener(DatePickerDialog.OnDateSetListener pListener) {
        mListener = pListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), mListener, mDate.get(Calendar.YEAR),
                mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
    }
}
