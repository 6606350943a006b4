/*
 * A single-line text view that shows a task unit's name and, once bound, sets overflowing text to
 * scroll as a marquee.
 */
package eu.rallanor.task.unit.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import eu.rallanor.task.unit.json.TaskUnit;

import org.androidannotations.annotations.EView;

@EView
public class UnitView extends TextView {

    public UnitView(final Context context) {
        super(context);
    }

    public void bind(final TaskUnit unit) {
        setText(unit.name);

        setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }
}
