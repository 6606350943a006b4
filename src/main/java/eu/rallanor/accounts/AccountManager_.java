package eu.rallanor.accounts;

import android.content.Context;

public final class AccountManager_
    extends AccountManager
{

    private Context context_;

    private AccountManager_(Context context) {
        context_ = context;
        init_();
    }

    public static AccountManager_ getInstance_(Context context) {
        return new AccountManager_(context);
    }

    private void init_() {
        mContext = context_;
    }

    /**
     * Swaps in a new context for the system account manager lookups.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
