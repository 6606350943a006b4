/*
 * Checkable list row with fixed styling; bind sets its label and check state, so one view can be
 * reused for different items.
 */
package eu.rallanor.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.CheckedTextView;

public class TileSourceItemView extends CheckedTextView {
    public TileSourceItemView(Context context) {
        super(context);
        setMinimumHeight(100);
        setTextColor(0xFF000000);
        setTextSize(20);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(5, 0, 0, 0);
    }

    public void bind(String name, boolean isChecked) {
        setText(name);
        setChecked(isChecked);
    }
}
