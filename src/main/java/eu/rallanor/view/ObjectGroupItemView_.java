/*
 * Subclass through which ObjectGroupItemView instances are built. There are no injected fields,
 * layout or listeners, so init_ installs its notifier and restores the previous one without
 * registering anything. onFinishInflate only marks the instance as finished and fires a notifier
 * with no listeners.
 */
package eu.rallanor.view;

import android.content.Context;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ObjectGroupItemView_
    extends ObjectGroupItemView
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private boolean alreadyInflated_ = false;

    public ObjectGroupItemView_(Context context) {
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
     * Creates the view, whose text child the parent constructor has already added, and calls
     * onFinishInflate so the instance is in the finished state.
     */
    public static ObjectGroupItemView build(Context context) {
        ObjectGroupItemView_ instance = new ObjectGroupItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

}
