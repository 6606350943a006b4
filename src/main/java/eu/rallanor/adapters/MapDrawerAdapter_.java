/*
 * Subclass that can only be made through getInstance_. It stores the context and runs init_, which
 * injects nothing here; rebind swaps the stored context and runs init_ again.
 */
package eu.rallanor.adapters;

import android.content.Context;

public final class MapDrawerAdapter_
    extends MapDrawerAdapter
{

    private Context context_;

    private MapDrawerAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static MapDrawerAdapter_ getInstance_(Context context) {
        return new MapDrawerAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
