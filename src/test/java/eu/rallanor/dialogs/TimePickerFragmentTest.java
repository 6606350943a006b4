package eu.rallanor.dialogs;

import static org.junit.Assert.assertEquals;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TimePicker;

import hirondelle.date4j.DateTime;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimePickerFragmentTest {

    @Test
    public void theTimePickedReachesTheCallersListener() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final AtomicReference<String> picked = new AtomicReference<String>();

        // As TaskEditDetailsFragment.timeClick does.
        TimePickerFragment fragment = TimePickerFragment_.builder().build();
        fragment.setListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                picked.set(hour + ":" + min);
            }
        });
        fragment.setDate(new DateTime("2024-03-05 08:15:00"));
        fragment.show(activity.getSupportFragmentManager(), "TimePicker");
        ShadowLooper.idleMainLooper();

        TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();
        dialog.updateTime(17, 45);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("17:45", picked.get());
    }

    @Test
    public void thePickerOpenWhenTheScreenTurnsShowsItsTimeAgain() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();

        // As TaskEditDetailsFragment.timeClick does; then the phone is turned with the picker open.
        TimePickerFragment fragment = TimePickerFragment_.builder().build();
        fragment.setListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
            }
        });
        fragment.setDate(new DateTime("2024-03-05 08:15:00"));
        fragment.show(screen.get().getSupportFragmentManager(), "TimePicker");
        ShadowLooper.idleMainLooper();
        screen.recreate();
        ShadowLooper.idleMainLooper();

        TimePickerFragment shown = (TimePickerFragment) screen.get().getSupportFragmentManager().findFragmentByTag("TimePicker");
        Bundle picker = shown.getDialog().onSaveInstanceState();
        assertEquals(8, picker.getInt("hour"));
        assertEquals(15, picker.getInt("minute"));
    }
}
