/*
 * Concrete ServerMessageView built from code. The constructor loads the "me" and server strings
 * the parent needs. onFinishInflate runs once and notifies onViewChanged, which looks up the four
 * shared children. Unlike the two layout-backed subclasses, this one inflates no layout, so the
 * lookups search only children that already exist in this view.
 */
package eu.rallanor.messaging.views.server;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.rallanor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ServerMessageView_
    extends ServerMessageView
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private boolean alreadyInflated_ = false;

    public ServerMessageView_(Context context) {
        super(context);
        init_();
    }

    public static ServerMessageView build(Context context) {
        ServerMessageView_ instance = new ServerMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag limits notification to a single run, even if this method is called more than
        // once.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * This view's notifier is active only while the view registers itself; then the previous
     * notifier is put back.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mMeString = resources_.getString(R.string.me);
        mServerString = resources_.getString(R.string.server);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        return ((T) super.findViewById(id));
    }

    /**
     * Assigns the fields that bind and setSendTime use; an id absent among the children leaves its
     * field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        mTextView = ((TextView) hasViews.internalFindViewById(R.id.text));
        mTimeView = ((TextView) hasViews.internalFindViewById(R.id.time));
        mProgress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        mImageLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.image_layout));
    }

}
