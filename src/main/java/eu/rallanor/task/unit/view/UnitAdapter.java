/*
 * Spinner adapter listing each stored TaskUnit, shown through a UnitView both in the closed
 * spinner and in its drop-down list. init fills the list after injection; a read failure is logged
 * and leaves the list empty.
 */
package eu.rallanor.task.unit.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import eu.rallanor.task.unit.TaskUnitDataSource;
import eu.rallanor.task.unit.json.TaskUnit;
import eu.rallanor.utils.Utils;

import java.io.IOException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.ColorRes;

@EBean
public class UnitAdapter extends ArrayAdapter<TaskUnit> {

    private static final String TAG = "UnitAdapter";


    @Bean
    TaskUnitDataSource mDataSource;

    @ColorRes(android.R.color.black)
    int mTextColor;

    /**
     * Drop-down row height, read from the platform's preferred list item height in init.
     */
    private float mItemHeight;

    public UnitAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

    }

    @AfterInject
    void init() {
        try {
            for (TaskUnit unit : mDataSource.list()) {
                add(unit);
            }

        } catch (IOException e) {
            Log.e(TAG, "Error fetching task units", e);
        }

        // Read after loading, so a failed load still leaves a usable row height.
        mItemHeight = Utils.getListPreferredItemHeight(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        UnitView view;
        if (convertView == null) {
            view = UnitView_.build(getContext());
            // The color is set only on new views; recycled ones keep the color they were given
            // when created.
            view.setTextColor(mTextColor);
        } else {
            view = (UnitView)convertView;
        }

        view.bind(getItem(position));

        return view;

    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        UnitView view;
        if (convertView == null) {
            view = UnitView_.build(getContext());
            view.setTextColor(mTextColor);
            // Drop-down rows get their height, text size and vertical centring once, when they are
            // created.
            view.setHeight((int)mItemHeight);
            view.setTextSize(18);
            view.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            view = (UnitView)convertView;
        }

        view.bind(getItem(position));

        return view;
    }

    /**
     * Linear search using equals; returns -1 when the unit is not in the list.
     */
    public int indexOf(TaskUnit pUnit) {
        final int count = getCount();
        for (int i=0; i<count; i++) {
            TaskUnit unit = getItem(i);
            if (unit.equals(pUnit))
                return i;
        }

        return -1;
    }


}
