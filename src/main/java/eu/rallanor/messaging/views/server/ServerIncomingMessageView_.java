/*
 * Concrete ServerIncomingMessageView that inflates the incoming_message layout into itself and
 * looks up both the shared children and the incoming-specific ones. It also routes button clicks
 * to the parent's handlers. The constructor loads the two strings the parent compares senders
 * against. onFinishInflate then inflates once and notifies onViewChanged, which assigns the fields
 * and attaches the listeners. Views created in code should come from build, so that this inflation
 * runs before bind is called.
 */
package eu.rallanor.messaging.views.server;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.rallanor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ServerIncomingMessageView_
    extends ServerIncomingMessageView
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private boolean alreadyInflated_ = false;

    public ServerIncomingMessageView_(Context context) {
        super(context);
        init_();
    }

    public static ServerIncomingMessageView build(Context context) {
        ServerIncomingMessageView_ instance = new ServerIncomingMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.incoming_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swapping in this instance's notifier while it registers ties onViewChanged to this view.
        // The previous notifier is restored so that an outer view still under construction keeps
        // its own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Loaded here because bind and setSendTime in the parent read them to label the sender and
        // to pick the time conversion.
        mMeString = resources_.getString(R.string.me);
        mServerString = resources_.getString(R.string.server);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Unchecked cast to whatever type the caller expects; a mismatch surfaces as a
     * ClassCastException at the call site.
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
        mAnswerView = ((TextView) hasViews.internalFindViewById(R.id.answer));
        mYesButton = ((ImageButton) hasViews.internalFindViewById(R.id.yes));
        mNoButton = ((ImageButton) hasViews.internalFindViewById(R.id.no));
        mShowOnMapButton = ((ImageButton) hasViews.internalFindViewById(R.id.show_on_map));
        // Each listener is attached only if its button exists in the inflated layout, since
        // findViewById returns null for a missing id. The handlers cast the clicked view's tag to
        // ServerMessage.
        if (mYesButton!= null) {
            mYesButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ServerIncomingMessageView_.this.onYesButtonClick(view);
                }

            });
        }
        if (mNoButton!= null) {
            mNoButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ServerIncomingMessageView_.this.onNoButtonClick(view);
                }

            });
        }
        if (mShowOnMapButton!= null) {
            mShowOnMapButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ServerIncomingMessageView_.this.onShowOnMapClick(view);
                }

            });
        }
    }

}
