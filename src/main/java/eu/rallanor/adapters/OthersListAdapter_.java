/*
 * Subclass made through getInstance_; init_ injects the data loader and the user manager for the
 * stored context, and rebind runs it again. It also sets the thread for three methods. showError
 * is always posted to the UI thread; fillChild runs inline when called on the main looper's thread
 * and is posted otherwise; getLastLocation is queued on the background executor. Each wrapper
 * calls the parent's body through super, so the parent logic runs unchanged on the chosen thread.
 */
package eu.rallanor.adapters;

import android.content.Context;
import android.os.Looper;

import eu.rallanor.data.Other;
import eu.rallanor.data.OtherLocation;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.utils.MapPostDataLoader_;
import eu.rallanor.view.OtherChildListView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class OthersListAdapter_
    extends OthersListAdapter
{

    private Context context_;

    private OthersListAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static OthersListAdapter_ getInstance_(Context context) {
        return new OthersListAdapter_(context);
    }

    private void init_() {
        dataLoader = MapPostDataLoader_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    void showError(final String pMessage) {
        // Posted with zero delay even when already on the main thread, so the dialog shows after
        // the current UI work ends.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OthersListAdapter_.super.showError(pMessage);
            }

        }
        , 0L);
    }

    @Override
    void fillChild(final OtherChildListView pView, final Other pOther, final OtherLocation pLocation, final boolean pIsSelected) {
        // When getChildView calls this, the row is bound inline before it is returned; calls from
        // the background load take the posting branch.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.fillChild(pView, pOther, pLocation, pIsSelected);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OthersListAdapter_.super.fillChild(pView, pOther, pLocation, pIsSelected);
                }

            }
            , 0L);
        }
    }

    @Override
    void getLastLocation(final Other pOther, final OtherChildListView pView) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    OthersListAdapter_.super.getLastLocation(pOther, pView);
                } catch (Throwable e) {
                    // Anything the parent doesn't catch, such as a runtime exception, goes to the
                    // default uncaught handler instead of ending silently in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
