/*
 * Singleton subclass of the calendar syncer that fills its preference and manager fields and moves
 * the no-argument sync onto a background executor. getInstance_ creates the one instance lazily
 * and fills its fields before returning it, so callers should obtain it there and not construct it
 * themselves.
 */
package eu.rallanor.calendar;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import eu.rallanor.MapPostPref_;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.TaskDataSource_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

@TargetApi ( Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class CalendarSync_
    extends CalendarSync
{

    private static CalendarSync_ instance_;

    private Context context_;

    private CalendarSync_(Context context) {
        super(context);
        context_ = context;
    }

    public static CalendarSync_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Built on the application context, so the long-lived singleton does not keep hold of
            // the caller's context.
            instance_ = new CalendarSync_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mPrefs = new MapPostPref_(context_);
        mDataSource = TaskDataSource_.getInstance_(context_);
        mStatusGroupManager = StatusGroupManager_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
        mAccountManager = AccountManager_.getInstance_(context_);
        mUserTimeZone = UserTimeZone_.getInstance_(context_);
    }

    @Override
    public void sync() {
        // Returns at once; the parent's account and user checks and the sync run later on the
        // executor, and any throwable goes to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
            	try {
                    CalendarSync_.super.sync();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
