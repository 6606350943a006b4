package eu.rallanor.accounts;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import eu.rallanor.R;

import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The app's view of the system account manager: the sync adapters run on the single account of
 * type {@link #ACCOUNT_TYPE}, and Google login fetches an auth token for a Google account.
 */
@EBean
public class AccountManager {

    private static final String TAG = AccountManager.class.getSimpleName();

    public static final String ACCOUNT_TYPE = "eu.rallanor.account";

    /**
     * Token type asked from Google for the login; the server checks it against the e-mail.
     */
    private static final String GOOGLE_AUTH_TOKEN_TYPE = "oauth2:email";

    @RootContext
    Context mContext;

    private android.accounts.AccountManager getSystemManager() {
        return android.accounts.AccountManager.get(mContext);
    }

    /**
     * Accounts of the app's own type.
     */
    public List<Account> getAccounts() {
        return getAccounts(ACCOUNT_TYPE);
    }

    public List<Account> getAccounts(String pAccountType) {
        return Arrays.asList(getSystemManager().getAccountsByType(pAccountType));
    }

    /**
     * Creates the app's account when there is none yet, so the sync adapters have one to run on.
     */
    public void addAccount() {
        if (getAccounts().isEmpty()) {
            Account account = new Account(mContext.getString(R.string.app_name), ACCOUNT_TYPE);
            getSystemManager().addAccountExplicitly(account, null, null);
        }
    }

    /**
     * Fetches the auth token of pAccount; the callback is told on the main thread. From an
     * activity the system may first ask the user to allow the access.
     */
    public void getAuthToken(Context pContext, final Account pAccount, final GetAuthTokenCallback pCallback) {
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> pFuture) {
                try {
                    String token = pFuture.getResult().getString(android.accounts.AccountManager.KEY_AUTHTOKEN);
                    if (token != null) {
                        pCallback.tokenFetched(pAccount, token);
                    } else {
                        pCallback.tokenFetchFailed();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Auth token not fetched", e);
                    pCallback.tokenFetchFailed();
                }
            }
        };
        if (pContext instanceof Activity) {
            getSystemManager().getAuthToken(pAccount, GOOGLE_AUTH_TOKEN_TYPE, null, (Activity) pContext, callback, null);
        } else {
            getSystemManager().getAuthToken(pAccount, GOOGLE_AUTH_TOKEN_TYPE, null, true, callback, null);
        }
    }

    public interface GetAuthTokenCallback {
        void tokenFetched(Account pAccount, String pToken);

        void tokenFetchFailed();
    }
}
