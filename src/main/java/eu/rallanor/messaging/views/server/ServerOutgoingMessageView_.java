/*
 * Concrete ServerOutgoingMessageView. The constructor loads the "me" and server strings.
 * onFinishInflate inflates outgoing_message into this view once, then notifies onViewChanged,
 * which assigns the text, time, progress and image fields that the parent's bind writes to. build
 * is the way to create it in code, because it triggers that inflation itself.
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

public final class ServerOutgoingMessageView_
    extends ServerOutgoingMessageView
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private boolean alreadyInflated_ = false;

    public ServerOutgoingMessageView_(Context context) {
        super(context);
        init_();
    }

    public static ServerOutgoingMessageView build(Context context) {
        ServerOutgoingMessageView_ instance = new ServerOutgoingMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Guarded so the layout is added only once, even if this method is called again after
        // build.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.outgoing_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier swap routes this view's registration to its own notifier, then restores the
        // previous one so nested construction does not mix listeners.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mMeString = resources_.getString(R.string.me);
        mServerString = resources_.getString(R.string.server);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Casts unchecked to the caller's expected type; a wrong type fails with a ClassCastException
     * where the result is used.
     */
    public<T extends View> T internalFindViewById(int id) {
        return ((T) super.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTextView = ((TextView) hasViews.internalFindViewById(R.id.text));
        mTimeView = ((TextView) hasViews.internalFindViewById(R.id.time));
        mProgress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        mImageLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.image_layout));
    }

}
