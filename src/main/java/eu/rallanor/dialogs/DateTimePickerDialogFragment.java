package eu.rallanor.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import eu.rallanor.R;

import java.text.DateFormat;
import java.util.Calendar;

import org.androidannotations.annotations.EFragment;

/**
 * Picks a route period (start and end date-time) and the step between its arrow markers. It
 * starts at the last day with a step of 50 points.
 */
@EFragment
public class DateTimePickerDialogFragment extends DialogFragment {

    private static final int DEFAULT_POINTS = 50;

    private static final int MAX_POINTS = 1000;

    private final Calendar mStart = Calendar.getInstance();

    private final Calendar mEnd = Calendar.getInstance();

    private OnDateTimeSet mOnDateTimeSet;

    {
        mStart.add(Calendar.DATE, -1);
    }

    public void setOnDateTimeSet(OnDateTimeSet pOnDateTimeSet) {
        mOnDateTimeSet = pOnDateTimeSet;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(createDateTimeButton(mStart));
        layout.addView(createDateTimeButton(mEnd));
        final NumberPicker points = new NumberPicker(getActivity());
        points.setMinValue(1);
        points.setMaxValue(MAX_POINTS);
        points.setValue(DEFAULT_POINTS);
        layout.addView(points);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.show_route)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOnDateTimeSet.dateTimeSet(mStart, mEnd, points.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * A button showing pDateTime; a click picks its date and then its time.
     */
    private Button createDateTimeButton(final Calendar pDateTime) {
        final Button button = new Button(getActivity());
        showDateTime(button, pDateTime);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        pDateTime.set(year, month, day);
                        showDateTime(button, pDateTime);
                        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hour, int minute) {
                                pDateTime.set(Calendar.HOUR_OF_DAY, hour);
                                pDateTime.set(Calendar.MINUTE, minute);
                                showDateTime(button, pDateTime);
                            }
                        }, pDateTime.get(Calendar.HOUR_OF_DAY), pDateTime.get(Calendar.MINUTE),
                                android.text.format.DateFormat.is24HourFormat(getActivity())).show();
                    }
                }, pDateTime.get(Calendar.YEAR), pDateTime.get(Calendar.MONTH),
                        pDateTime.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        return button;
    }

    private static void showDateTime(Button pButton, Calendar pDateTime) {
        pButton.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(pDateTime.getTime()));
    }

    public interface OnDateTimeSet {
        void dateTimeSet(Calendar start, Calendar end, int points);
    }
}
