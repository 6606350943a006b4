/*
 * Subclass of UserManager that supplies its dependencies and moves annotated methods onto the
 * right thread. getInstance_ builds a new instance, and init_ fills the string resources and
 * collaborators from the context before calling init. Background methods are wrapped in
 * BackgroundExecutor tasks, the login steps under the LOGIN ID so cancelLogin reaches them. UI
 * methods run at once on the main thread or are posted there. The base class calls these
 * overridden methods, so each step of the login chain switches thread as it passes to the next.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.callback.Callback;
import eu.rallanor.dao.User;
import eu.rallanor.json.response.LoginJsonResponse;
import eu.rallanor.storage.UserStorage_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.utils.MapPostDataLoader_;
import eu.rallanor.utils.PreferenceUtils_;
import eu.cyvevel.managers.GCMManager_;

import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class UserManager_
    extends UserManager
{

    private Context context_;

    private UserManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns a new instance on every call; nothing is cached here.
     */
    public static UserManager_ getInstance_(Context context) {
        return new UserManager_(context);
    }

    /**
     * Order matters: mContext must be set before init, which builds the DialogManager from it.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        mNoGoogleAccount = resources_.getString(R.string.no_google_email);
        mInvalidPassword = resources_.getString(R.string.invalid_password);
        mNoNetLoginMessage = resources_.getString(R.string.no_net_login);
        error = resources_.getString(R.string.error);
        mGcmManager = GCMManager_.getInstance_(context_);
        mLoader = MapPostDataLoader_.getInstance_(context_);
        mAccountManager = AccountManager_.getInstance_(context_);
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
        mUserStorage = UserStorage_.getInstance_(context_);
        mDeviceManager = DeviceManager_.getInstance_(context_);
        mPrefs = PreferenceUtils_.getInstance_(context_);
        mNetworkManager = NetworkManager_.getInstance_(context_);
        mContext = context_;
        init();
    }

    /**
     * Runs the whole setup again with the new context, replacing every collaborator and the
     * DialogManager.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Always posts to the main thread with no delay, even when already on it, unlike the methods
     * below.
     */
    void invokeCallback(final Callback<User> pCallback, final User pUser) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                UserManager_.super.invokeCallback(pCallback, pUser);
            }

        }
        , 0L);
    }

    protected void processResponse(final String pUsername, final String pPassword, final LoginJsonResponse pJson, final UserManager.LoginCallback pCallback) {
        // Compares against the main looper's thread. On it the call runs inline; otherwise it is
        // queued to the UI thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.processResponse(pUsername, pPassword, pJson, pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    UserManager_.super.processResponse(pUsername, pPassword, pJson, pCallback);
                }

            }
            , 0L);
        }
    }

    protected void notifyLoggedIn(final User pUser, final UserManager.LoginCallback pCallback) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.notifyLoggedIn(pUser, pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    UserManager_.super.notifyLoggedIn(pUser, pCallback);
                }

            }
            , 0L);
        }
    }

    protected void notifyFailed(final UserManager.LoginCallback pCallback) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.notifyFailed(pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    UserManager_.super.notifyFailed(pCallback);
                }

            }
            , 0L);
        }
    }

    protected void showErrorDialog(final String pMessage) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showErrorDialog(pMessage);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    UserManager_.super.showErrorDialog(pMessage);
                }

            }
            , 0L);
        }
    }

    public void tryAutoLogin(final Callback<User> pCallback) {
        // Empty ID, so cancelLogin does not cancel an auto-login check.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    UserManager_.super.tryAutoLogin(pCallback);
                } catch (Throwable e) {
                    // Any Throwable is handed to the default uncaught exception handler instead of
                    // escaping into the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    protected void login(final String pUsername, final String pPassword, final Map<String, String> pData, final UserManager.LoginCallback pCallback) {
        // Same LOGIN ID as the base class, so cancelLogin can cancel this step while it is queued
        // or running.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("LOGIN", 0L, "") {


            public void execute() {
                try {
                    UserManager_.super.login(pUsername, pPassword, pData, pCallback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    protected void loginAsync(final String pUsername, final String pPassword, final Map<String, String> pData, final UserManager.LoginCallback pCallback, final String pGcmid) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("LOGIN", 0L, "") {


            public void execute() {
                try {
                    UserManager_.super.loginAsync(pUsername, pPassword, pData, pCallback, pGcmid);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Moves performLogin back off the UI thread, since processResponse and the confirmation dialog
     * call it there.
     */
    protected void performLogin(final String pUsername, final String pPassword, final LoginJsonResponse pJson, final UserManager.LoginCallback pCallback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("LOGIN", 0L, "") {


            public void execute() {
                try {
                    UserManager_.super.performLogin(pUsername, pPassword, pJson, pCallback);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public void logout() {
        // Not tagged LOGIN, so a pending logout survives cancelLogin.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    UserManager_.super.logout();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
