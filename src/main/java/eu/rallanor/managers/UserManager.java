/*
 * Signs the user in three ways. Online login sends the credentials and a push ID to the server.
 * Offline login checks a bcrypt hash stored on the device. Google login picks a device account and
 * fetches a token, then joins the same path. Control changes thread at each step: login runs in
 * the background, loginAsync posts the request, processResponse runs on the UI thread and may show
 * a confirmation dialog, and performLogin saves the user in the background and runs the device
 * check. The stored User rows flagged loggedIn are the shared state read by getLoggedInUser, the
 * client checks, logout and setTaskAccessRight.
 */
package eu.rallanor.managers;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.callback.Callback;
import eu.rallanor.dao.User;
import eu.rallanor.dao.UserContentProvider;
import eu.rallanor.dao.UserDao;
import eu.rallanor.json.response.LoginJsonResponse;
import eu.rallanor.json.response.RecoverPasswordApiJsonResponse;
import eu.rallanor.listeners.CancelDialogOnClickListener;
import eu.rallanor.storage.UserStorage;
import eu.rallanor.task.TaskDataSource;
import org.mindrot.jbcrypt.BCrypt;
import eu.rallanor.utils.HandledAsyncTask;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.PreferenceUtils;
import eu.cyvevel.managers.GCMManager;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class UserManager {
	/**
	 * Client IDs that the is... checks below compare with the logged-in user's client ID.
	 */
	public static final Integer CLIENT_CLEANR = 3445;
	public static final Integer CLIENT_PVS = 12;
	public static final Integer CLIENT_LVM_ZDZ = 5106;
	public static final Integer CLIENT_GRAZ = 5220;
	public static final Integer CLIENT_KLAS_DEIL = 4877;

    /**
     * Task ID shared by every background step of the login chain, so cancelLogin stops all of them
     * at once.
     */
    private static final String LOGIN = "LOGIN";

    private static final Integer RIGAS_SILTUMS_CLIENT_ID = 3448;

    /**
     * Not injected; init creates it once the root context is available.
     */
    DialogManager mDialogManager;

    @Bean
    PreferenceUtils mPrefs;

    @Bean
    GCMManager mGcmManager;

    @Bean
    MapPostDataLoader mLoader;

    @Bean
    AccountManager mAccountManager;

    @Bean
    TaskDataSource mTaskDataSource;

    @Bean
    UserStorage mUserStorage;

    @Bean
    DeviceManager mDeviceManager;

    @Bean
    NetworkManager mNetworkManager;

    @RootContext
    Context mContext;

    @StringRes(R.string.no_google_email)
    String mNoGoogleAccount;

    @StringRes(R.string.invalid_password)
    String mInvalidPassword;

    @StringRes(R.string.no_net_login)
    String mNoNetLoginMessage;

    @StringRes(R.string.error)
    String error;

    /**
     * Runs after injection, so mContext is already set when the dialog manager captures it.
     */
    @AfterInject
    void init() {
        mDialogManager = new DialogManager(mContext);
    }

    /**
     * Reads the stored user off the UI thread and delivers it on the UI thread. The callback
     * receives null when no row is marked logged in.
     */
    @Background
    public void tryAutoLogin(Callback<User> callback){
        User user = getLoggedInUser();
        invokeCallback(callback, user);
    }

    @UiThread
    void invokeCallback(Callback<User> callback, User user){
        callback.onCallback(user);
    }

    /**
     * Offline credential check. It returns the stored user only when the username is non-empty, a
     * row exists for it and the password matches the stored bcrypt hash; otherwise it returns
     * null.
     */
    public User checkPassword(String username, String password) {
        User user = null;
        if (!Strings.isNullOrEmpty(username)) {
            user = mUserStorage.findByUsername(username);
            if (user != null && BCrypt.checkpw(password, user.getPassword())) {
                return user;
            }
        }
        return null;
    }


    /**
     * Plain username and password login, sending the fb flag as 0 with the request data.
     */
    public void login(String pUsername, String pPassword, LoginCallback pCallback) {
    	login(pUsername, pPassword, ImmutableMap.of("fb", "0"), pCallback);
    }

    /**
     * Cancels queued and running tasks with the LOGIN ID, letting running ones be interrupted.
     * tryAutoLogin and logout use other IDs and are not affected.
     */
    public void cancelLogin() {
        BackgroundExecutor.cancelAll(LOGIN, true);
    }

    /**
     * Start of the login chain. With a network it waits for the push ID and continues in
     * loginAsync; without one it decides locally and never contacts the server.
     */
    @Background(id = LOGIN)
    protected void login(final String pUsername, final String pPassword, final Map<String, String> pData,
                         LoginCallback pCallback) {
        if (mNetworkManager.isNetworkAvailable()) {
            mGcmManager.getGCMID(new GCMManager.GCMIDCallback() {
                @Override
                public void received(String pGcmid) {
                    loginAsync(pUsername, pPassword, pData, pCallback, pGcmid);
                }
            }, true);
        } else {
            // handle locally, offline
            User user;
            // The token callback passes an empty password for Google logins, so offline they are
            // accepted by username alone.
            if ("1".equals(pData.get("google"))) {
                user = mUserStorage.findByUsername(pUsername);
            } else {
                user = checkPassword(pUsername, pPassword);
            }
            if (user != null) {
                offlineLogin(user);
                notifyLoggedIn(user, pCallback);
            } else {
                showErrorDialog(mInvalidPassword);
                notifyFailed(pCallback);
            }
        }
    }

    /**
     * Returns true only when the server answers with status 1. An IOException is logged and
     * reported as false.
     */
    public boolean updateFCMToken(String gcmId, String token) {
        try {
            if (mLoader.changeGCMID(gcmId, token).status == 1) {
                return true;
            }
        } catch (IOException e) {
            Log.e("UserManager", "Failed to update users FCM token in backend");
        }
        return false;
    }

    /**
     * Posts the credentials, push ID and extra data, and passes the parsed reply to
     * processResponse. A network exception shows its message and fails the callback.
     */
    @Background(id = LOGIN)
    protected void loginAsync(String pUsername, String pPassword, Map<String, String> pData,
                              LoginCallback pCallback, String pGcmid) {
        try {
            processResponse(pUsername, pPassword, mLoader.login(pUsername, pPassword, pGcmid, pData), pCallback);
        } catch (IOException e) {
            showErrorDialog(e.getMessage());
            notifyFailed(pCallback);
        } finally {
            // Inside finally, so the username is remembered as last user whether the request
            // succeeded, was rejected or threw.
            setLastUser(pUsername);
        }
    }

    private void setLastUser(String pUsername) {
        mPrefs.setLastUser(pUsername);
    }

    /**
     * Chooses a Google account, then fetches its auth token. Having no account shows an error,
     * while dismissing the chooser fails the login without a dialog.
     */
    public void loginWithGoogle(final Context pContext, final LoginCallback pCallback) {
        getAccount(new AccountCallback() {

            @Override
            public void setAccount(Account pAccount) {
                if (pAccount != null) {
                    fetchAuthToken(pContext, pAccount, pCallback);
                } else {
                    showErrorDialog(mNoGoogleAccount);
                    notifyFailed(pCallback);
                }
            }

            @Override
            public void cancelled() {
                notifyFailed(pCallback);
            }
        });
    }

    /**
     * Decides from the server reply. Null means no usable reply. Status 0 is a rejection, and its
     * text is shown. Status 2 with a non-empty notConfirmed shows that message and logs in only
     * after OK. Any other reply logs in directly, e.g. status 2 with an empty notConfirmed skips
     * the dialog.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void processResponse(final String pUsername, final String pPassword,
                                   final LoginJsonResponse pJson, final LoginCallback pCallback) {
        if (pJson == null) {
            showErrorDialog(mNoNetLoginMessage);
            notifyFailed(pCallback);
        } else if (pJson.status == 0) {
            showErrorDialog(pJson.text);
            notifyFailed(pCallback);
        } else if (pJson.status == 2 && !Strings.isNullOrEmpty(pJson.notConfirmed)) {
            // The dialog cannot be cancelled, so OK is its only exit and login always continues
            // after it.
            mDialogManager.showNotConfirmed(pJson.notConfirmed, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performLogin(pUsername, pPassword, pJson, pCallback);
                }
            });
        } else {
            performLogin(pUsername, pPassword, pJson, pCallback);
        }
    }

    @Background(id = LOGIN)
    protected void performLogin(String pUsername, String pPassword, LoginJsonResponse pJson, final LoginCallback pCallback) {

        // Updates the existing row for the server's userId, or creates one, so repeated logins do
        // not add duplicate users.
        User user = mUserStorage.findByUserId(pJson.userId);
        if (user == null) {
            user = new User();
        }

        user.setUsername(pUsername);

        // Google logins pass an empty password, so the password returned by the server is the one
        // stored. A normal login keeps what the user typed.
        String plainPasword = Strings.isNullOrEmpty(pPassword) ? pJson.pass : pPassword;
        // A fresh salt each time means the stored hash changes on every online login, even for the
        // same password. checkPassword verifies against it when offline.
        user.setPassword(BCrypt.hashpw(plainPasword, BCrypt.gensalt()));
        user.setPlainPassword(plainPasword);
        user.setUserId(pJson.userId);
        user.setClientId(pJson.clientId);
        user.setEmail(pJson.email);
        user.setFUser(pJson.fUser);
        user.setFPassword(pJson.fPassw);
        user.setMessages(pJson.newMessages);
        user.setInvites(pJson.newInvites);
        user.setDeviceId(pJson.deviceId);
        user.setDeviceName(pJson.deviceName);
        // hasDevice equal to 1 and notConfirmed equal to "1" become true; any other value becomes
        // false.
        user.setHasDevice(pJson.hasDevice == 1);
        user.setSameGcmid(pJson.sameGcmid);
        user.setNotConfirmed("1".equals(pJson.notConfirmed));
        user.setType(pJson.userType);
        user.setLoggedIn(true);
        user.setIsDevUser(pJson.isDevUser);
        user.setRadiusWithoutObjects(pJson.radius);
        user.setRadiusWithObjects(pJson.radius_objs);

        // Saved with loggedIn set before the device check runs.
        mUserStorage.save(user);

        final User loggedInUser = user;
        
        // Login completes only when the device check reports connected; cancelling it fails the
        // callback.
        mDeviceManager.checkDevice(pJson, new DeviceManager.DeviceConnectCallback() {

			@Override
			public void connected() {
                notifyLoggedIn(loggedInUser, pCallback);
			}

			@Override
			public void cancelled() {
				notifyFailed(pCallback);
			}
		});
    }

    /**
     * Runs on the UI thread, directly when already there. A null callback is ignored.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void notifyLoggedIn(User pUser, LoginCallback pCallback) {
        if (pCallback != null) {
            pCallback.loggedIn(pUser);
        }
    }

    /**
     * Same threading as notifyLoggedIn; a null callback is ignored.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void notifyFailed(LoginCallback pCallback) {
        if (pCallback != null) {
            pCallback.loginFailed();
        }
    }

    /**
     * Sent to the UI thread because DialogManager builds an AlertDialog.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void showErrorDialog(final String pMessage) {
        mDialogManager.showErrorDialog(pMessage);
    }

    /**
     * Clears the logged-in flag on every flagged row, saves them in one batch, then tells the
     * server. After that getLoggedInUser returns null.
     */
    @Background
    public void logout() {
        List<User> loggedInUsers = mUserStorage.getLoggedInUsers();
        for (User user : loggedInUsers) {
            user.setLoggedIn(false);
        }
        mUserStorage.save(loggedInUsers);
        mLoader.logout();
    }

    public void setLastTaskUpdate(User pUser, Date pDate) {
        pUser.setLastTaskSync(pDate);
        mUserStorage.save(pUser);
    }

    /**
     * Takes the first logged-in row, or null when there is none. Every client check below depends
     * on this choice.
     */
    public User getLoggedInUser() {
        List<User> users = mUserStorage.getLoggedInUsers();
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Each client check reads the logged-in user from storage again and is false when no one is
     * logged in.
     */
    public boolean isRigasSiltums() {
        User loggedInUser = getLoggedInUser();
        return loggedInUser != null && RIGAS_SILTUMS_CLIENT_ID.equals(loggedInUser.getClientId());
    }

    public boolean isCleanR() {
        User loggedInUser = getLoggedInUser();
        return loggedInUser != null && CLIENT_CLEANR.equals(loggedInUser.getClientId());
    }

    public boolean isKlasDeil() {
        User loggedInUser = getLoggedInUser();
        return loggedInUser != null && CLIENT_KLAS_DEIL.equals(loggedInUser.getClientId());
    }
    
    public boolean isLVMZDZ() {
    	User loggedInUser = getLoggedInUser();
        return loggedInUser != null && CLIENT_LVM_ZDZ.equals(loggedInUser.getClientId());
	}

    /**
     * Accepts two client IDs, CLIENT_GRAZ and the next number: 5220 or 5221.
     */
    public boolean isGraz() {
        User loggedInUser = getLoggedInUser();
        Integer clientGraz2 = CLIENT_GRAZ + 1;
        return loggedInUser != null && (CLIENT_GRAZ.equals(loggedInUser.getClientId()) || clientGraz2.equals(loggedInUser.getClientId()));
	}

    public boolean isPVS() {
        User loggedInUser = getLoggedInUser();
        return loggedInUser != null && CLIENT_PVS.equals(loggedInUser.getClientId());
	}

    /**
     * A null account fails the callback without requesting a token.
     */
    private void fetchAuthToken(Context pContext, Account pAccount, LoginCallback pCallback) {
        if (pAccount != null) {
            mAccountManager.getAuthToken(pContext, pAccount, new GetAuthTokenCallbackImpl(pCallback));
        } else {
            notifyFailed(pCallback);
        }
    }

    /**
     * Two or more Google accounts open a chooser, and exactly one is used without asking. With
     * none, null is passed so the caller can report it.
     */
    private void getAccount(AccountCallback pCallback) {
        Account[] pAccounts = android.accounts.AccountManager.get(mContext).getAccountsByType("com.google");

        if (pAccounts.length > 1) {
            mDialogManager.showAccountSelectDialog(pAccounts, pCallback);
        } else if (pAccounts.length == 1) {
            pCallback.setAccount(pAccounts[0]);
        } else {
            pCallback.setAccount(null);
        }
    }

	public void delete(String pUsername) {
        mUserStorage.delete(pUsername);
	}

    /**
     * Maps an account to its name, which the chooser shows as the list label.
     */
    private static final Function<Account, String> ACCOUNT_TO_EMAIL =
            new Function<Account, String>() {
                @Override
                public String apply(Account pAccount) {
                    return pAccount.name;
                }
            };

    /**
     * Feeds the token result back into login. A token triggers login with the account name, an
     * empty password and the google flag; a failure fails the callback.
     */
    private final class GetAuthTokenCallbackImpl implements AccountManager.GetAuthTokenCallback {
        private final LoginCallback mCallback;

        public GetAuthTokenCallbackImpl(LoginCallback pCallback) {
            this.mCallback = pCallback;
        }

        @Override
        public void tokenFetched(Account pAccount, String pToken) {
        	// A null token is sent as an empty string, since ImmutableMap rejects null values.
        	UserManager.this.login(pAccount.name, "", ImmutableMap.of("google", "1", "token", Strings.nullToEmpty(pToken)), mCallback);
        }

        @Override
        public void tokenFetchFailed() {
            notifyFailed(mCallback);
        }
    }

    /**
     * Outcome of a login attempt, delivered on the UI thread.
     */
    public interface LoginCallback {
        public void loggedIn(User pUser);

        public void loginFailed();
    }

    /**
     * Keeps the context passed in by init and builds the dialogs used during login.
     */
    static class DialogManager {

        private final Context mContext;

        public DialogManager(Context pContext) {
            this.mContext = pContext;
        }

        public void showNotConfirmed(String pMessage, DialogInterface.OnClickListener pListener) {
            new AlertDialog.Builder(mContext)
            .setTitle(R.string.warning)
            .setMessage(pMessage)
            .setPositiveButton(android.R.string.ok, pListener)
            .setCancelable(false)
            .create()
            .show();
        }

        public void showAccountSelectDialog(final Account[] pAccounts, final AccountCallback pCallback) {
            // Lists.transform gives a view in the array's order, so the clicked position indexes
            // straight back into pAccounts.
            final List<String> accounts = Lists.transform(Arrays.asList(pAccounts), ACCOUNT_TO_EMAIL);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, android.R.id.text1,
                    accounts);
            new AlertDialog.Builder(mContext)
            .setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pCallback.setAccount(pAccounts[which]);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pCallback.cancelled();
                }
            })
            .create()
            .show();
        }

        public void showErrorDialog(final String pMessage) {
            // Skips empty messages and any context that is not a live Activity, since the dialog
            // needs an activity window that is not finishing.
            if (!Strings.isNullOrEmpty(pMessage) && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                DialogUtils.showErrorDialog(mContext, pMessage);
            }
        }
    }

    /**
     * Result of account selection: setAccount with the chosen account or null, or cancelled when
     * the chooser is dismissed.
     */
    interface AccountCallback {
        public void setAccount(Account pAccount);

        public void cancelled();
    }

	/**
	 * Offline success marks the stored user logged in and remembers it as last user, with no
	 * server call and no device check.
	 */
	private void offlineLogin(User user) {
        user.setLoggedIn(true);
        mUserStorage.save(user);
        setLastUser(user.getUsername());
	}

    /**
     * Sets the last sync date to null and deletes every task of the logged-in user; does nothing
     * when no one is logged in.
     */
    public void resetTasks() {
        User user = getLoggedInUser();
        if (user != null) {
            setLastTaskUpdate(user, null);
            mTaskDataSource.deleteAllTasks(user);
        }
    }

    /**
     * Asks the server to start password recovery for the email and shows the reply in a single OK
     * dialog. The title is error when success is false and info otherwise; an exception shows its
     * message under the error title.
     */
    public void forgotPassword(final String pEmail) {
        new HandledAsyncTask<Void, Void, RecoverPasswordApiJsonResponse>() {

            private AlertDialog.Builder dialog;

            {
                // Built when the task object is created, on the calling thread, and reused by
                // whichever result method runs.
                dialog = new AlertDialog.Builder(mContext);
                dialog.setPositiveButton(android.R.string.ok, new CancelDialogOnClickListener());
            }

            @Override
            protected RecoverPasswordApiJsonResponse doTask(Void... pParams) throws Exception {
                return mLoader.forgotPassword(pEmail);
            }

            @Override
            protected void onSuccess(RecoverPasswordApiJsonResponse pResult) {
                if (!pResult.success) {
                    dialog.setTitle(error);
                } else {
                    dialog.setTitle(R.string.info);
                }
                dialog.setMessage(pResult.message);
                dialog.show();
            }

            @Override
            protected void onFailure(Exception pE) {
                dialog.setTitle(error);
                dialog.setMessage(pE.getMessage());
                dialog.show();
            }
        }.execute();
    }

    /**
     * Writes the value through the content provider to every row whose LoggedIn column is 1, not
     * only the user getLoggedInUser returns.
     */
    public void setTaskAccessRight(Integer pRight) {
        ContentValues cv = new ContentValues();
        cv.put(UserDao.Properties.TaskAccessRights.columnName, pRight);
        mContext.getContentResolver().update(UserContentProvider.CONTENT_URI, cv, UserDao.Properties.LoggedIn.columnName + "=?",
                new String[] {"1"});
    }
}
