/*
 * Subclass through which ObjectItemView instances are built. The parent constructor already
 * creates the checkbox and text children, so there is nothing to inject or look up. init_ just
 * swaps its notifier in and back out. onFinishInflate fires that notifier once, with no listeners
 * registered on it.
 */
package eu.rallanor.view;

import android.content.Context;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ObjectItemView_
    extends ObjectItemView
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private boolean alreadyInflated_ = false;

    public ObjectItemView_(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;

            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Returns a row with onFinishInflate already called, matching the state of a view the
     * framework has finished inflating.
     */
    public static ObjectItemView build(Context context) {
        ObjectItemView_ instance = new ObjectItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

}
