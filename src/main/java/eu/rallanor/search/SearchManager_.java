/*
 * Subclass of SearchManager that is created through getInstance_ and keeps the context it was
 * given; init_ is empty, so rebind only swaps the stored context.
 */
package eu.rallanor.search;

import android.content.Context;

public final class SearchManager_
    extends SearchManager
{

    private Context context_;

    private SearchManager_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static SearchManager_ getInstance_(Context context) {
        return new SearchManager_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
