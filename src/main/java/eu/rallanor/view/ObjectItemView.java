/*
 * A horizontal row with a checkbox followed by the object's name. The checkbox carries the bound
 * MapObject as its tag, so one change listener shared across rows can tell which object was
 * toggled.
 */
package eu.rallanor.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.rallanor.objects.data.MapObject;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup
public class ObjectItemView extends LinearLayout
{
    private TextView mTextView;
    private CheckBox mCheckBox;

    public ObjectItemView(Context context)
    {
        super(context);

        setOrientation(HORIZONTAL);

        mTextView = new TextView(context);
        mTextView.setPadding(10, 20, 10, 20);

        mCheckBox = new CheckBox(context);
        mCheckBox.setGravity(Gravity.CENTER_VERTICAL);

        addView(mCheckBox);
        addView(mTextView);
    }

    public void bind(MapObject object, boolean checked)
    {
        mTextView.setText(object.name);
        // The tag is cleared before setChecked, so a listener fired by this programmatic change
        // sees a null tag rather than the object; the object is attached only afterwards.
        mCheckBox.setTag(null);
        mCheckBox.setChecked(checked);
        mCheckBox.setTag(object);
    }

    /**
     * The listener goes on the checkbox, so its button argument is the checkbox and the bound
     * object can be read from its tag.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        mCheckBox.setOnCheckedChangeListener(listener);
    }
}
