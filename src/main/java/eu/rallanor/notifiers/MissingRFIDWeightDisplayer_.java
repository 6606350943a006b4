/*
 * Subclass that supplies MissingRFIDWeightDisplayer's Activity from a Context and moves
 * showMessage onto the UI thread. Instances come only from getInstance_, which builds a new object
 * on every call, so each caller gets its own displayer.
 */
package eu.rallanor.notifiers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.androidannotations.api.UiThreadExecutor;

public final class MissingRFIDWeightDisplayer_
    extends MissingRFIDWeightDisplayer
{

    private Context context_;

    private MissingRFIDWeightDisplayer_(Context context) {
        super();
        context_ = context;
        init_();
    }

    public static MissingRFIDWeightDisplayer_ getInstance_(Context context) {
        return new MissingRFIDWeightDisplayer_(context);
    }

    /**
     * Only an Activity context fills mContext; for any other Context a warning is logged and
     * mContext is left unchanged.
     */
    private void init_() {
        if (context_ instanceof Activity) {
            mContext = ((Activity) context_);
        } else {
            Log.w("MissingRFIDWeightDispla", ("Due to Context class " + context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
        }
    }

    /**
     * Swaps the context and repeats the injection; with a non-Activity context the earlier
     * Activity stays in place.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Posts the parent body to the UI thread with zero delay and returns at once, so the caller
     * never waits for the banner.
     */
    void showMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MissingRFIDWeightDisplayer_ .super.showMessage(message);
            }
        }
        , 0L);
    }

}
