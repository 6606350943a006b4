/*
 * Subclass that supplies the text color and data source and then runs init, which loads the units.
 */
package eu.rallanor.task.unit.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import eu.rallanor.task.unit.TaskUnitDataSource_;

public final class UnitAdapter_
    extends UnitAdapter
{

    private Context context_;

    private UnitAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static UnitAdapter_ getInstance_(Context context) {
        return new UnitAdapter_(context);
    }

    private void init_() {
        mTextColor = ContextCompat.getColor(context_, android.R.color.black);
        mDataSource = TaskUnitDataSource_.getInstance_(context_);
        // init must run after mDataSource is assigned, because it reads the unit list from it.
        init();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
