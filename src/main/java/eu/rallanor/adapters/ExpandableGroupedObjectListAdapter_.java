/*
 * Subclass of ExpandableGroupedObjectListAdapter that fills in its collaborators and moves some
 * parent methods onto other threads. getInstance_ is the only way to build one. Its constructor
 * runs init_, which looks up the user manager, map object source and group source for the context
 * and keeps the context as mActivity when it is an Activity. Only after that does it call the
 * parent's init(). progress, setGroups, showError and refresh are posted to the main thread
 * through UiThreadExecutor, while loadGroups, loadObjects and waitAndRefresh run on
 * BackgroundExecutor.
 */
package eu.rallanor.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import eu.rallanor.data.ObjectGroup;
import eu.rallanor.groups.GroupDataSource_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.objects.MapObjectDataSource_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class ExpandableGroupedObjectListAdapter_
    extends ExpandableGroupedObjectListAdapter
{

    /**
     * Context the collaborators are looked up with; rebind replaces it.
     */
    private Context context_;

    /**
     * super(context) runs first, so the parent constructor finishes before any field set in init_
     * is assigned.
     */
    private ExpandableGroupedObjectListAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static ExpandableGroupedObjectListAdapter_ getInstance_(Context context) {
        return new ExpandableGroupedObjectListAdapter_(context);
    }

    /**
     * The lookups and mActivity are assigned before init(), so they are already in place when the
     * parent's setup runs. When the context is not an Activity, mActivity is left as it was and
     * only a warning is logged.
     */
    private void init_() {
        mUserManager = UserManager_.getInstance_(context_);
        mDataSource = MapObjectDataSource_.getInstance_(context_);
        mGroupDataSource = GroupDataSource_.getInstance_(context_);
        if (context_ instanceof Activity) {
            mActivity = ((Activity) context_);
        } else {
            Log.w("ExpandableGroupedObject", ("Due to Context class "+ context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
        init();
    }

    /**
     * Swaps the context and repeats all of init_, including init(). If the new context is not an
     * Activity, mActivity still holds the earlier one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Posts the parent call to the main thread with an empty task id and zero delay, so the
     * parent's view work runs on the UI thread whichever thread calls this.
     */
    @Override
    void progress(final boolean pShow) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ExpandableGroupedObjectListAdapter_.super.progress(pShow);
            }


        }
        , 0);
    }

    /**
     * Same main-thread hand-off as progress. The list is handed over as is, not copied, so changes
     * made to it before the task runs are seen by the parent.
     */
    @Override
    void setGroups(final List<ObjectGroup> pGroups) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ExpandableGroupedObjectListAdapter_.super.setGroups(pGroups);
            }


        }
        , 0);
    }

    /**
     * Main-thread hand-off for the parent's error display.
     */
    @Override
    void showError(final String pMessage) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ExpandableGroupedObjectListAdapter_.super.showError(pMessage);
            }


        }
        , 0);
    }

    /**
     * Main-thread hand-off for the parent's refresh.
     */
    @Override
    void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ExpandableGroupedObjectListAdapter_.super.refresh();
            }


        }
        , 0);
    }

    /**
     * Runs the parent's loading on a BackgroundExecutor worker under the id "loadGroupsTask" with
     * no delay, so the caller is not blocked.
     */
    @Override
    void loadGroups() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("loadGroupsTask", 0, "") {


            @Override
            public void execute() {
                // A Throwable from the parent method is passed to the default uncaught exception
                // handler rather than stopping inside the executor.
                try {
                    ExpandableGroupedObjectListAdapter_.super.loadGroups();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    /**
     * Background run of the parent's object loading under "loadObjectsTask"; the group list is
     * passed through unchanged.
     */
    @Override
    void loadObjects(final List<ObjectGroup> pGroup) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("loadObjectsTask", 0, "") {


            @Override
            public void execute() {
                try {
                    ExpandableGroupedObjectListAdapter_.super.loadObjects(pGroup);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

    /**
     * Background run with an empty task id, so the parent's wait does not hold up the calling
     * thread.
     */
    @Override
    void waitAndRefresh() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ExpandableGroupedObjectListAdapter_.super.waitAndRefresh();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

}
