package eu.rallanor.search.callback;

import android.content.Context;

public final class SearchCallbackImpl_
    extends SearchCallbackImpl
{

    private Context context_;

    private SearchCallbackImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static SearchCallbackImpl_ getInstance_(Context context) {
        return new SearchCallbackImpl_(context);
    }

    private void init_() {
        mContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
