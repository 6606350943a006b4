/*
 * Creates a TaskSynchronizer and fills its fields from a given Context: preferences, the
 * application object and a set of managers and data sources. It then calls the base init hook.
 * Each instance is built anew, and rebind repeats the same wiring for a new context.
 */
package eu.rallanor.task.sync;

import android.content.Context;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.MapPostPref_;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.attributes.ValuesDataSource_;
import eu.rallanor.calendar.CalendarSync_;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.TaskNotificationManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.EventBusProxy_;
import eu.rallanor.utils.MapPostDataLoader_;

public final class TaskSynchronizer_ extends TaskSynchronizer {

    private Context context_;

    private TaskSynchronizer_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskSynchronizer_ getInstance_(Context context) {
        // A new instance on every call; TaskSyncAdapter calls this once and keeps the result.
        return new TaskSynchronizer_(context);
    }

    /**
     * All fields are assigned before init runs, so init can rely on them; moving init earlier
     * would let it see null fields.
     */
    private void init_() {
        mPrefs = new MapPostPref_(context_);
        mApp = MapPostApplication_.getInstance();
        mUserManager = UserManager_.getInstance_(context_);
        mLoader = MapPostDataLoader_.getInstance_(context_);
        mSettingsManager = UserSettingsManager_.getInstance_(context_);
        // mDataSource and mTaskDataSource are filled by two separate TaskDataSource_.getInstance_
        // calls.
        mDataSource = TaskDataSource_.getInstance_(context_);
        mCalendarSyncer = CalendarSync_.getInstance_(context_);
        mTaskNotificationManager = TaskNotificationManager_.getInstance_(context_);
        mValuesDataSource = ValuesDataSource_.getInstance_(context_);
        mTableManager = TableManager_.getInstance_(context_);
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
        mEventBus = EventBusProxy_.getInstance_(context_);
        mUserTimeZone = UserTimeZone_.getInstance_(context_);
        mContext = context_;
        init();
    }

    /**
     * Rewires every field and runs init again against the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
