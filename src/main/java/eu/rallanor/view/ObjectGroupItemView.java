/*
 * Shows a group's name followed by a count in parentheses, in one padded text view built in the
 * constructor.
 */
package eu.rallanor.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.rallanor.data.ObjectGroup;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup
public class ObjectGroupItemView extends FrameLayout
{
    private TextView mGroupName;

    public ObjectGroupItemView(Context context)
    {
        super(context);

        mGroupName = new TextView(context);
        mGroupName.setPadding(50, 20, 10, 20);

        addView(mGroupName);
    }

    public void bind(ObjectGroup group, int size)
    {
        // For example, name Work with size 3 shows "Work (3)"; the count comes from the caller,
        // not from the group.
        mGroupName.setText(group.name + " (" + size + ")");
    }
}
