/*
 * Gives TaskObjectOverlayManager a singleton instance, dependency wiring and main-thread dispatch.
 * The first getInstance_ call builds the instance from the application context and fills the
 * injected fields in init_. Later calls return that same instance and ignore their Context
 * argument. setObjectLocation and showConfirmationCrouton are overridden so that the parent bodies
 * run through UiThreadExecutor.
 */
package eu.rallanor.managers;

import android.content.Context;

import eu.rallanor.MapPostPref_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTemplateGenerator_;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.EventBusProxy_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.osmdroid.util.GeoPoint;

public final class TaskObjectOverlayManager_
    extends TaskObjectOverlayManager
{

    private static TaskObjectOverlayManager_ instance_;
    private Context context_;

    private TaskObjectOverlayManager_(Context context) {
        context_ = context;
    }

    public static TaskObjectOverlayManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current notifier is set to null while the bean is built and then put back, so
            // construction does not hook into whichever view notifier was active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, not the caller's context, so the singleton does
            // not hold on to an Activity.
            instance_ = new TaskObjectOverlayManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Fills every @Pref and @Bean field of the parent from its own generated singleton or
        // preference class. This must happen before any method that uses those fields.
        mPrefs = new MapPostPref_(context_);
        mTaskNameGenerator = TaskTemplateGenerator_.getInstance_(context_);
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
        mUserSettingsManager = UserSettingsManager_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
        mEventBus = EventBusProxy_.getInstance_(context_);
    }

    @Override
    protected void setObjectLocation(final TaskObject pObject, final GeoPoint pPoint) {
        // Hands the parent body to UiThreadExecutor with no delay, so it runs on the main thread
        // whatever thread called it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskObjectOverlayManager_.super.setObjectLocation(pObject, pPoint);
            }

        }, 0L);
    }

    @Override
    void showConfirmationCrouton(final TaskObject pObject) {
        // setObjectLocation calls this method too, so a move is dispatched to the main thread
        // twice: once for the location update and once for the crouton.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskObjectOverlayManager_.super.showConfirmationCrouton(pObject);
            }

        }, 0L);
    }

}
