/*
 * Subclass of SearchResultAdapter that is created through getInstance_ and keeps the context it
 * was given; init_ is empty, so rebind only swaps the stored context.
 */
package eu.rallanor.search.activity;

import android.content.Context;

public final class SearchResultAdapter_
    extends SearchResultAdapter
{

    private Context context_;

    private SearchResultAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static SearchResultAdapter_ getInstance_(Context context) {
        return new SearchResultAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
