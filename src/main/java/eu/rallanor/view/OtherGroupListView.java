/*
 * Renders a group header row from the list_group layout: a name plus an arrow image showing
 * whether the group is expanded. The subclass inflates the layout and assigns both views, so bind
 * works only on instances that have gone through onFinishInflate.
 */
package eu.rallanor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.rallanor.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.list_group)
public class OtherGroupListView extends LinearLayout
{
    /*
     * Fields
     */
    @ViewById(R.id.name)        TextView mName;
    @ViewById(R.id.selector)    ImageView mSelector;

    /*
     * Constructors
     */
    public OtherGroupListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OtherGroupListView(Context context)
    {
        super(context);
    }

    /*
     * Interface
     */
    public void bind(String groupName, boolean isExpanded)
    {
        /*
         * Set data
         */
        mName.setText(groupName);

        // Expanded groups show the down-arrow drawable; collapsed groups show the plain arrow.
        if(isExpanded)
            mSelector.setImageResource(R.drawable.contact_arrow_down);
        else
            mSelector.setImageResource(R.drawable.arrow);
    }
}
