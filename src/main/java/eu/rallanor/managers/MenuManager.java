/*
 * Decides which menu items appear and supplies the action for each one, as a singleton bean shared
 * across screens. isMenuItemVisible reads the current user's menu flags from UserSettingsManager,
 * and getMenuRunnable maps the same integer ids to prebuilt Runnables that start activities, open
 * dialogs or run an update on a worker thread. The password-protected logout chains three steps: a
 * dialog on mContext, then checkUserPassword off the main thread, then onResult back on the main
 * thread, which either runs the plain logout or shows an error. All actions use the shared
 * mContext, so whatever setContext last stored decides where activities and dialogs open.
 */
package eu.rallanor.managers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.EditText;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.activities.MapPostPreferenceActivity_;
import eu.rallanor.activities.ProfileActivity_;
import eu.rallanor.activities.Start_;
import eu.rallanor.dao.User;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserSettings;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.map.offline.DownloadMaps_;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.FileLoader;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.Utils;
import eu.rallanor.view.AboutView;
import eu.rallanor.view.AboutView_;
import eu.cyvevel.managers.GCMManager;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

@EBean(scope = EBean.Scope.Singleton)
public class MenuManager {

    private static final String TAG = MenuManager.class.getName();
    /**
     * Item ids 0 to 8, shared by isMenuItemVisible and getMenuRunnable; each is a distinct int, so
     * a switch on them picks at most one case.
     */
    public static final int MENU_SETTINGS = 0;
    public static final int MENU_PROFILE = 1;
    public static final int MENU_OBJECT_LOG = 2;
    public static final int MENU_LOG_OUT = 3;
    public static final int MENU_LOG_OUT_WITH_PASSWORD = 4;
    public static final int MENU_UPDATE = 5;
    public static final int MENU_DOWNLOAD_MAP = 6;
    public static final int MENU_UPDATE_DEV = 7;
    public static final int MENU_ABOUT = 8;

    /**
     * Filled from resources when the singleton is built, as are the other string and bean fields
     * below; the prompt, button and error texts feed the password logout flow.
     */
    @StringRes(R.string.download_riga_map_text)
    String download_riga_map_text;
    @StringRes(R.string.update_in_progress)
    String update_in_progress;

    @StringRes(R.string.log_out)
    String log_out;
    @StringRes(R.string.enter_password)
    String enter_password;
    @StringRes(android.R.string.ok)
    String ok;
    @StringRes(R.string.cancel)
    String cancel;
    @StringRes(R.string.error)
    String error;
    @StringRes(R.string.invalid_password)
    String mInvalidPassword;
    @StringRes(R.string.no_internet)
    String mNoInternet;

    @Bean
    GCMManager mGcmManager;

    @Bean
    UserSettingsManager mSettingsManager;

    @Bean
    UserManager mUserManager;

    @Bean
    MapPostDataLoader mDataLoader;

    @Bean
    FileLoader fileLoader;

    @Bean
    NetworkManager mNetworkManager;

    /**
     * Context that every action uses to start activities and build dialogs; the singleton factory
     * passes the application context, and because the instance is shared, setContext replaces it
     * for all later callers.
     */
    Context mContext;

    public MenuManager(Context context) {
        super();
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns false only when settings exist and the item's flag is not exactly 1; for example,
     * logOutMenu 0 or 2 hides Log out, while 1 falls through to true. With no current settings
     * every id is reported visible, including the two that are otherwise always hidden, and
     * MENU_ABOUT and unknown ids are visible in all cases.
     */
    public boolean isMenuItemVisible(int menuItem) {
        Settings settings = mSettingsManager.getCurrentUserSettings();
        if (settings != null) {
            UserSettings.MenuSettings menuSettings = settings.userSettings.menuSettings;

            switch (menuItem) {
                case MENU_SETTINGS:
                    if (menuSettings.settingsMenu != 1) {
                        return false;
                    }
                    break;
                case MENU_PROFILE:
                    if (menuSettings.userProfileMenu != 1) {
                        return false;
                    }
                    break;
                // Hidden whenever settings exist, regardless of any flag.
                case MENU_OBJECT_LOG:
                    return false;
                case MENU_LOG_OUT:
                    if (menuSettings.logOutMenu != 1) {
                        return false;
                    }
                    break;
                case MENU_LOG_OUT_WITH_PASSWORD:
                    if (menuSettings.logOutWithPasswordMenu != 1) {
                        return false;
                    }
                    break;
                case MENU_DOWNLOAD_MAP:
                    if (menuSettings.downloadMapMenu != 1) {
                        return false;
                    }
                    break;
                case MENU_UPDATE:
                    if (menuSettings.updateMenu != 1) {
                        return false;
                    }
                    break;
                case MENU_UPDATE_DEV:
                    return false;

            }
        }

        return true;
    }

    /**
     * Returns null for MENU_OBJECT_LOG and for any unknown id, so callers must check the result
     * before running it.
     */
    public Runnable getMenuRunnable(int menuItem) {
        switch (menuItem) {
            case MENU_SETTINGS:
                return setPrefsRunnable;

            case MENU_PROFILE:
                return profileRunnable;

            case MENU_OBJECT_LOG:
                break;

            case MENU_LOG_OUT:
                return logOutRunnable;

            case MENU_LOG_OUT_WITH_PASSWORD:
                return logOutWithPasswordRunnable;

            case MENU_DOWNLOAD_MAP:
                return downloadMapRunnable;


            case MENU_UPDATE:
                return updateRunnable;

            case MENU_UPDATE_DEV:
                return updateDevRunnable;

            case MENU_ABOUT:
                return aboutRunnable;
        }

        return null;
    }


    /**
     * Each action is a field built once with the instance, so getMenuRunnable hands out the same
     * object on every call.
     */
    private final Runnable setPrefsRunnable = new Runnable() {

        @Override
        public void run() {
            MapPostPreferenceActivity_.intent(mContext).startForResult(0);
        }
    };

    /**
     * Order matters: the user is logged out first, then the LogoutEvent is posted so subscribers
     * see the logged-out state, then the start screen opens.
     */
    private final Runnable logOutRunnable = new Runnable() {

        @Override
        public void run() {
            mUserManager.logout();
            EventBus.getDefault().post(new LogoutEvent());
            // FLAG_ACTIVITY_NEW_TASK lets the start screen open from a non-activity context such
            // as the application context, and FLAG_ACTIVITY_CLEAR_TOP removes activities above an
            // existing instance of it in the task.
            Start_.intent(mContext).flags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        }
    };

    /**
     * Asks for the logged-in user's password before logging out; if nobody is logged in, nothing
     * is shown.
     */
    private final Runnable logOutWithPasswordRunnable = new Runnable() {

        @Override
        public void run() {
            // The password transformation masks the typed characters.
            final EditText edit = new EditText(mContext);
            edit.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());

            final User user = mUserManager.getLoggedInUser();
            if (user != null) {
                // Android shows an AlertDialog only from an activity context, so mContext must be
                // one when this runs.
                new AlertDialog.Builder(mContext).setTitle(log_out)
                        .setMessage(enter_password + " : " + user.getUsername())
                        .setView(edit)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Returns at once on the main thread, because the singleton
                                // subclass moves checkUserPassword to a background thread; the
                                // Cancel button has a null listener, so it only closes the dialog.
                                checkUserPassword(user.getUsername(), edit.getText()
                                        .toString());
                            }
                        }).setNegativeButton(cancel, null).create().show();
            }
        }
    };

    private final Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            // Opens the app's store details page through the market URI scheme.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=eu.rallanor"));
            mContext.startActivity(intent);
        }
    };

    private Runnable downloadMapRunnable = new Runnable() {

        @Override
        public void run() {
            DownloadMaps_.intent(mContext)
                    .start();
        }
    };

    /**
     * Shows a spinner the user cannot cancel, then runs Utils.updateNewVersion on a new thread so
     * the main thread stays free while it works.
     */
    private final Runnable updateDevRunnable = new Runnable() {

        @Override
        public void run() {
            final ProgressDialog progress = new ProgressDialog(mContext);

            progress.setTitle(update_in_progress);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);

            progress.show();

            new Thread() {
                @Override
                public void run() {
                    try {
                        // Checked failures are only logged; no message reaches the user.
                        Utils.updateNewVersion(mContext, fileLoader,
                                mDataLoader.getClient(), true);
                    } catch (InterruptedException | ExecutionException
                            | IOException e) {
                        Log.e(TAG, "Error", e);
                    }
                    // Reached after success or after a caught checked exception, so the
                    // non-cancelable spinner is closed in both cases.
                    progress.dismiss();
                }
            }.start();
        }
    };

    private final Runnable profileRunnable = new Runnable() {

        @Override
        public void run() {
            ProfileActivity_.intent(mContext).start();

        }
    };

    private final Runnable aboutRunnable = new Runnable() {

        @Override
        public void run() {
            // The About dialog body comes from AboutView; its OK button only dismisses.
            AboutView view = AboutView_.build(mContext);

            new AlertDialog.Builder(mContext).setTitle(R.string.app_name)
                    .setIcon(R.drawable.ic_launcher).setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    };

    /**
     * Runs off the main thread: it checks the network, then verifies the password by logging in
     * again with the given username. The offline case and both callback outcomes end in onResult,
     * which moves to the main thread; a null message means success and any other message means
     * failure.
     */
    @Background
    void checkUserPassword(String username, String password) {

        if (mNetworkManager.isNetworkAvailable()) {
            mUserManager.login(username, password, new UserManager.LoginCallback() {

                @Override
                public void loginFailed() {
                    onResult(mInvalidPassword);
                }

                @Override
                public void loggedIn(User user) {
                    onResult(null);
                }
            });
        } else {
            onResult(mNoInternet);
        }
    }

    /**
     * Shows the exception's message in an error dialog on the main thread.
     */
    @UiThread
    void loginError(IOException e) {
        DialogUtils.showErrorDialog(mContext, e.getMessage());
    }

    @UiThread
    void onResult(String error) {
        // Null or empty means the password was accepted, so the ordinary logout runs; any text is
        // shown as an error, for example mNoInternet when offline or mInvalidPassword after a
        // rejected login.
        if (Strings.isNullOrEmpty(error)) {
            logOutRunnable.run();
        } else {
            DialogUtils.showErrorDialog(mContext, error);
        }
    }

}
