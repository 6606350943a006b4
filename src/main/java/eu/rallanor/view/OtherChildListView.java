/*
 * Shows one child row of a list: a checkbox, plus date, speed and coordinates from an
 * OtherLocation, labelled with resource strings. The subclass inflates list_child, assigns the
 * view and string fields and routes checkbox changes to onCheckedChange. onCheckedChange passes
 * each change, with the Other last bound, to the registered listener. bind and clear need those
 * fields, so they may only be called after inflation.
 */
package eu.rallanor.view;

import android.content.Context;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.data.Other;
import eu.rallanor.data.OtherLocation;

import java.text.DecimalFormat;

import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EViewGroup(R.layout.list_child)
public class OtherChildListView extends LinearLayout
{
    /**
     * Receives each checkbox toggle together with the Other most recently passed to bind.
     */
    public interface OtherCheckedChangeListener
    {
        void onOtherChecked(Other other, boolean checked);
    }

    /*
     * Fields
     */
    @ViewById(R.id.checkbox)    CheckBox mCheckBox;
    @ViewById(R.id.date)        TextView mDate;
    @ViewById(R.id.speed)       TextView mSpeed;
    @ViewById(R.id.lat)         TextView mLat;
    @ViewById(R.id.lon)         TextView mLon;

    @StringRes(R.string.date)   String mDateString;
    @StringRes(R.string.speed)  String mSpeedString;
    @StringRes(R.string.lat)    String mLatString;
    @StringRes(R.string.lon)    String mLonString;

    private Other mOther;
    private OtherCheckedChangeListener mListener;

    public OtherChildListView(Context context)
    {
        super(context);
    }

    /*
     * Interface
     */
    public void setOnCheckedChangeListener(OtherCheckedChangeListener listener)
    {
        mListener = listener;
    }

    /**
     * A null location shows the no-data text in the date field and hides the other three fields.
     * Any non-null location makes all of them visible again, so a row can switch between the two
     * cases when rebound.
     */
    public void bind(Other other, OtherLocation location, boolean isChecked)
    {
        mOther = other;

        /*
         * Set data
         */
        mCheckBox.setChecked(isChecked);

        if(location != null)
        {
            mDate.setText(bold(mDateString) + " " + location.date);
            // Speed is shown as given, followed by km/h; latitude and longitude go through
            // parseAndFormat.
            mSpeed.setText(bold(mSpeedString) + " " + location.speed + " km/h");
            mLat.setText(bold(mLatString) + " " + parseAndFormat(location.lat));
            mLon.setText(bold(mLonString) + " " + parseAndFormat(location.lon));

            mSpeed.setVisibility(VISIBLE);
            mLat.setVisibility(VISIBLE);
            mLon.setVisibility(VISIBLE);
        }
        else
        {
            mDate.setText(R.string.no_data);

            mSpeed.setVisibility(GONE);
            mLat.setVisibility(GONE);
            mLon.setVisibility(GONE);
        }
    }

    public void clear()
    {
        mDate.setText("");
        mSpeed.setText("");
        mLat.setText("");
        mLon.setText("");

        // If the box was checked, unchecking it here fires onCheckedChange, reporting the last
        // bound Other as unchecked.
        mCheckBox.setChecked(false);
    }

    /*
     * Listeners
     */
    @CheckedChange(R.id.checkbox)
    void onCheckedChange(boolean checked)
    {
        if(mListener != null)
            mListener.onOtherChecked(mOther, checked);
    }

    private String bold(String string)
    {
        return Html.fromHtml("<b>" + string + "</b>").toString();
    }

    /**
     * The pattern gives at least two integer digits and exactly six decimals, using the default
     * locale's separator. For example, 5.1 becomes 05.100000 and -12.3456789 rounds to -12.345679.
     */
    private final DecimalFormat mFormat = new DecimalFormat("#00.000000");

    /**
     * Returns the input unchanged when it does not parse as a number, and also when it is null:
     * parseDouble throws in both cases and any Throwable is caught.
     */
    private String parseAndFormat(String string)
    {
        try
        {
            double d = Double.parseDouble(string);

            return mFormat.format(d);
        }
        catch(Throwable t) { }

        return string;
    }
}
