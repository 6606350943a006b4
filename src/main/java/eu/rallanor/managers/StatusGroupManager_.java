/*
 * Builds and wires the single StatusGroupManager instance, filling each injected field with its
 * collaborator for the application context.
 */
package eu.rallanor.managers;

import android.content.Context;

import eu.rallanor.MapPostPref_;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskUtils_;
import eu.rallanor.task.statusgroup.sync.StatusGroupDataSource_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StatusGroupManager_ extends StatusGroupManager {
    private Context context_;
    private static StatusGroupManager_ instance_;

    private StatusGroupManager_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance on the first call only, using the application context so that no
     * shorter-lived context is held. The view-change notifier is set to null during construction
     * and then restored.
     */
    public static StatusGroupManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new StatusGroupManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    /**
     * Must run before the instance is used, because until then every dependency field is null.
     */
    private void init_() {
        mPrefs = new MapPostPref_(context_);
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
        mDataSource = StatusGroupDataSource_.getInstance_(context_);
        mUtils = TaskUtils_.getInstance_(context_);
        mTableManager = TableManager_.getInstance_(context_);
        mAccessManager = AccessManager_.getInstance_(context_);
    }

}
