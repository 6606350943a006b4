/*
 * Injects the window manager and user manager in the constructor; on the first onFinishInflate
 * call, the notifier makes onViewChanged run the parent's init. No layout is inflated, so the
 * notifier only serves to trigger init once, after both managers are set. build creates the view
 * and finishes it in one step, returning a ready header.
 */
package eu.rallanor.view;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import eu.rallanor.managers.UserManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DrawerHeaderView_
    extends DrawerHeaderView
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private boolean alreadyInflated_ = false;

    public DrawerHeaderView_(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onFinishInflate() {
        // The flag makes init run only on the first call, so styling and user lookup are not
        // repeated.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;

            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        mWindowManager = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
        // The user manager comes from its getInstance_ accessor with this view's context.
        mUserManager = UserManager_.getInstance_(getContext());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static DrawerHeaderView build(Context context) {
        DrawerHeaderView_ instance = new DrawerHeaderView_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Runs init here rather than in the constructor so the injected fields are already assigned
     * when init dereferences them.
     */
    public void onViewChanged(HasViews hasViews) {
        init();
    }

}
