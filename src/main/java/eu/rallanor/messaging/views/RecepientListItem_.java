/*
 * Concrete RecepientListItem that wires up its resources and children. The constructor loads both
 * status drawables. onFinishInflate inflates the row layout into this view once, then notifies
 * onViewChanged, which assigns the four child fields. build is the entry point for rows created in
 * code, because it runs that inflation step, which the framework otherwise runs only for views
 * inflated from XML.
 */
package eu.rallanor.messaging.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.rallanor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecepientListItem_
    extends RecepientListItem
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private boolean alreadyInflated_ = false;

    public RecepientListItem_(Context context) {
        super(context);
        init_();
    }

    public static RecepientListItem build(Context context) {
        RecepientListItem_ instance = new RecepientListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation happen at most once, even if this method is reached again after
        // build.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.recepients_list_element, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is active only while the view registers itself, so the listener
        // lands on this view's own notifier. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mActiveDrawable = ContextCompat.getDrawable(getContext(), R.drawable.msg_active);
        mPassiveDrawable = ContextCompat.getDrawable(getContext(), R.drawable.msg_passive);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public<T extends View> T internalFindViewById(int id) {
        return ((T) super.findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mNameView = ((TextView) hasViews.internalFindViewById(R.id.recepient_name));
        mEmailView = ((TextView) hasViews.internalFindViewById(R.id.recepient_email));
        mStatusView = ((ImageView) hasViews.internalFindViewById(R.id.status_image));
        mUnreadView = ((TextView) hasViews.internalFindViewById(R.id.unread_message_count));
    }

}
