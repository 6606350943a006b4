/*
 * A concrete UnitView for building one in code: build constructs it and calls onFinishInflate, so
 * the annotation runtime's view-changed notification runs once. There is no layout to inflate and
 * no child views to look up, and nothing is registered on the notifier.
 */
package eu.rallanor.task.unit.view;

import android.content.Context;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UnitView_
    extends UnitView
    implements HasViews
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public UnitView_(Context context) {
        super(context);
        init_();
    }

    public static UnitView build(Context context) {
        UnitView_ instance = new UnitView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag stops repeated onFinishInflate calls, from build and later from the framework,
        // from notifying twice; the super call still runs every time.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This installs the view's notifier and restores the previous one straight away; nothing
        // is registered in between, so the notifier stays empty.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

}
