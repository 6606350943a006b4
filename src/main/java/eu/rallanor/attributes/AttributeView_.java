/*
 * Extends AttributeView by loading its strings, colour and manager beans at construction and by
 * running queued actions on the UI thread. The build methods cover views created in code, while
 * views inflated from layouts arrive through the constructors and the framework's onFinishInflate
 * call.
 */
package eu.rallanor.attributes;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.StatusChangeDialogManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.MapPostDataLoader_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AttributeView_
    extends AttributeView
    implements HasViews
{

    /**
     * Makes sure view-changed listeners are notified at most once, even if onFinishInflate runs
     * more than once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AttributeView_(Context context) {
        super(context);
        init_();
    }

    public AttributeView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * A view created in code never goes through layout inflation, so build calls onFinishInflate
     * itself to fire the notifier.
     */
    public static AttributeView build(Context context) {
        AttributeView_ instance = new AttributeView_(context);
        instance.onFinishInflate();
        return instance;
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
        // Installs this view's notifier while beans are injected, so any listeners registered
        // during injection attach to this view; the previous notifier is restored at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = this.getContext().getResources();
        mInputError = resources_.getString(R.string.input_error);
        mTakePicture = resources_.getString(R.string.take_picture);
        darkGrayColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        mTaskDataSource = TaskDataSource_.getInstance_(getContext());
        mValuesDataSource = ValuesDataSource_.getInstance_(getContext());
        mUserManager = UserManager_.getInstance_(getContext());
        mUserSettingsManager = UserSettingsManager_.getInstance_(getContext());
        mStatusChangeDialogManager = StatusChangeDialogManager_.getInstance_(getContext());
        mAccessManager = AccessManager_.getInstance_(getContext());
        mUserTimeZone = UserTimeZone_.getInstance_(getContext());
        mStatusGroupManager = StatusGroupManager_.getInstance_(getContext());
        mLoader = MapPostDataLoader_.getInstance_(getContext());
        // TableManager_.getInstance_ creates a new TableManager on each call, so this view keeps
        // its own instance.
        mTableManager = TableManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a T that does not match the found view only fails later, with a
        // ClassCastException where the result is used.
        return ((T) findViewById(id));
    }

    public static AttributeView build(Context context, AttributeSet attrs) {
        AttributeView_ instance = new AttributeView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    void enqueueAction(final String pActions) {
        // Passes the call to the UI thread with no delay, under an empty task id.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                // Calling the superclass version directly avoids re-entering this override, which
                // would requeue the action without end.
                AttributeView_.super.enqueueAction(pActions);
            }
        }, 0L);
    }

}
