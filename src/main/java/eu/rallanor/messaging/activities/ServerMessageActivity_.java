/*
 * Adds view binding and intent building on top of ServerMessageActivity, using the
 * AndroidAnnotations runtime. During onCreate this activity puts its own notifier in place, so
 * init_ registers the activity with it and sets otherCaption before the parent's onCreate runs.
 * After that, each setContentView call makes the notifier call onViewChanged. onViewChanged looks
 * up the message views, links the send button to sendMessage() and then calls init(). The nested
 * IntentBuilder_ starts the activity from a Context, a platform Fragment or a support Fragment.
 */
package eu.rallanor.messaging.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.rallanor.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ServerMessageActivity_
extends ServerMessageActivity
implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static register call in init_ attaches to whichever notifier is current. Swapping
        // this instance's notifier in first makes the activity listen to its own content changes.
        // The old notifier is put back right after super.onCreate, so any outer chain is left
        // unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This call comes after the notifier is restored. The setContentView override below then
        // notifies, which binds the views and runs init().
        setContentView(R.layout.messages);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so the element type comes from the caller. The call returns null
        // when the id is absent from the current layout.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Set before super.onCreate, so the caption is already in place when the parent's onCreate
        // and init() read it.
        otherCaption = resources_.getString(R.string.server);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the content view exists, so lookups find the new
        // views. Calling setContentView again rebinds every field and runs init() again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ServerMessageActivity_.IntentBuilder_ intent(Context context) {
        return new ServerMessageActivity_.IntentBuilder_(context);
    }

    public static ServerMessageActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ServerMessageActivity_.IntentBuilder_(fragment);
    }

    public static ServerMessageActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ServerMessageActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these five fields is null if the layout lacks its id. Only sendButton is checked
        // before use here.
        sendButton = ((ImageButton) hasViews.internalFindViewById(R.id.send));
        mMessage = ((EditText) hasViews.internalFindViewById(R.id.message));
        mCaption = ((TextView) hasViews.internalFindViewById(R.id.caption));
        attachButton = ((ImageButton) hasViews.internalFindViewById(R.id.add_files));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ServerMessageActivity_.this.sendMessage();
                }

            }
            );
        }
        // Runs last, once all the view fields above have been assigned.
        init();
    }

    public static class IntentBuilder_
    extends ActivityIntentBuilder<ServerMessageActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ServerMessageActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity serves as the context for building the intent.
            super(fragment.getActivity(), ServerMessageActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ServerMessageActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment takes precedence, then the platform fragment, then the context.
            // The support fragment path does not pass lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ == null) {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive results, so requestCode
                        // is dropped here and a plain start is used.
                        context.startActivity(intent, lastOptions);
                    }
                } else {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
            }
            // The starter wraps the same context used to build the intent.
            return new PostActivityStarter(context);
        }

    }

}
