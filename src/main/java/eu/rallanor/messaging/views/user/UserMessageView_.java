/*
 * Supplies the fields and thread hand-offs that UserMessageView's annotations describe, for the
 * base view itself. It follows the pattern of the incoming and outgoing variants, except that
 * onFinishInflate inflates no layout. The notifier still fires, so onViewChanged looks up the four
 * ids among whatever children this view already holds. Work is split between a background task and
 * the UI thread by the three overridden methods.
 */
package eu.rallanor.messaging.views.user;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.json.response.FileInfoJsonResponse;
import eu.rallanor.messaging.data.UserMessage;
import eu.rallanor.utils.FileLoader_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserMessageView_ extends UserMessageView implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public UserMessageView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Runs onFinishInflate by hand because a view created in code gets no such call; here that
     * performs the child lookup rather than an inflation.
     */
    public static UserMessageView build(Context context) {
        UserMessageView_ instance = new UserMessageView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // With no layout added, the lookup finds children only if they were attached before
            // this point; a missing id leaves its field null.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swapping in this view's notifier makes the static registration below target it, and
        // restoring the old notifier keeps any enclosing view's setup intact.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mNotReceived = resources_.getString(R.string.message_not_received);
        mLoader = FileLoader_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mTextView = ((TextView) hasViews.internalFindViewById(R.id.text));
        mTimeView = ((TextView) hasViews.internalFindViewById(R.id.time));
        mProgress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        mImageLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.image_layout));
    }

    @Override
    void processFiles(final List<FileInfoJsonResponse> pFiles) {
        // Posts with zero delay so the parent's removeAllViews and addView calls run on the UI
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessageView_.super.processFiles(pFiles);
            }
        }

        , 0);
    }

    @Override
    void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UserMessageView_.super.hideProgress();
            }
        }

        , 0);
    }

    @Override
    void showThumbnails(final UserMessage pMessage, final LruCache<String, List<FileInfoJsonResponse>> pImageHashCache) {
        // The parent's lookup runs on a background task, and its calls to processFiles and
        // hideProgress come back through the two overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            public void execute() {
                try {
                    UserMessageView_.super.showThumbnails(pMessage, pImageHashCache);
                } catch (Throwable e) {
                    // Failures go to the default uncaught-exception handler of the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
