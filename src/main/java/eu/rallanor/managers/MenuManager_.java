/*
 * Concrete singleton for MenuManager: getInstance_ creates it once from the application context,
 * and init_ fills every string field from resources and every bean field with the other
 * singletons. Its overrides move onResult and loginError onto the main thread and
 * checkUserPassword onto a background executor, each then calling the MenuManager body. Callers
 * get this threading just by calling through the instance.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.content.res.Resources;

import eu.rallanor.R;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.FileLoader_;
import eu.rallanor.utils.MapPostDataLoader_;
import eu.cyvevel.managers.GCMManager_;

import java.io.IOException;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MenuManager_ extends MenuManager {

    private Context context_;

    private MenuManager_(Context context) {
        super(context);
        context_ = context;
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their context.
     * The current view notifier is cleared during construction and put back afterwards, so it is
     * left as it was before the call.
     */
    public static MenuManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier
                    .replaceNotifier(null);
            instance_ = new MenuManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private static MenuManager_ instance_;

    /**
     * Must run before first use, because the Runnables and dialogs read these fields.
     */
    private void init_() {
        Resources resources_ = context_.getResources();

        download_riga_map_text = resources_.getString(
                R.string.download_riga_map_text);
        update_in_progress = resources_.getString(R.string.update_in_progress);
        log_out = resources_.getString(R.string.log_out);
        enter_password = resources_.getString(R.string.enter_password);
        ok = resources_.getString(android.R.string.ok);
        cancel = resources_.getString(R.string.cancel);
        error = resources_.getString(R.string.error);
        mInvalidPassword = resources_.getString(R.string.invalid_password);
        mNoInternet = resources_.getString(R.string.no_internet);
        mSettingsManager = UserSettingsManager_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
        mDataLoader = MapPostDataLoader_.getInstance_(context_);
        fileLoader = FileLoader_.getInstance_(context_);
        mGcmManager = GCMManager_.getInstance_(context_);
        mNetworkManager = NetworkManager_.getInstance_(context_);
    }

    @Override
    void loginError(final IOException e) {
        // With an empty id and zero delay, the super body runs on the main thread as soon as the
        // executor reaches it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MenuManager_.super.loginError(e);
            }
        }, 0L);
    }

    @Override
    void onResult(final String error) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MenuManager_.super.onResult(error);
            }
        }, 0L);
    }

    @Override
    void checkUserPassword(final String username, final String password) {
        // Empty id and serial with zero delay, so the task has no grouping and no wait; any
        // Throwable goes to the default uncaught handler, so it is reported rather than lost
        // inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MenuManager_.super.checkUserPassword(username, password);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
