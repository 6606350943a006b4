/*
 * Runtime wiring for TaskStatusView: the constructor fetches singleton beans, inflation fills in
 * the view fields, and three child views are set to open the status popup on click. init_
 * registers this view as a listener on its own notifier, so when onFinishInflate inflates the
 * layout the notifier calls onViewChanged to look up the children. Code that creates the view
 * directly should use build, because it calls onFinishInflate itself.
 */
package eu.rallanor.task.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTemplateGenerator_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskStatusView_ extends TaskStatusView implements HasViews, OnViewChangedListener {
    /**
     * Keeps the layout from being inflated twice when both build and the framework call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TaskStatusView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TaskStatusView build(Context context, AttributeSet attrs) {
        TaskStatusView_ instance = new TaskStatusView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates the children directly into this view, which serves as the root.
            inflate(getContext(), R.layout.task_status_control, this);
            // Runs onViewChanged so the fields and click handlers are set before
            // super.onFinishInflate.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier the current one so the registration below lands on it;
        // the previous one is restored afterwards so other views are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mManager = StatusGroupManager_.getInstance_(getContext());
        mTaskDataSource = TaskDataSource_.getInstance_(getContext());
        mUserTimeZone = UserTimeZone_.getInstance_(getContext());
        mTaskTemplateGenerator = TaskTemplateGenerator_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked", "TypeParameterUnusedInFormals"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id absent from the layout yields null, and the null checks below then skip that
        // listener.
        mElapsedTimeButton = ((TextView) hasViews.internalFindViewById(R.id.elapsedTime));
        mStatusTextView = ((TextView) hasViews.internalFindViewById(R.id.status));
        View view_controls = hasViews.internalFindViewById(R.id.controls);
        if (mElapsedTimeButton != null) {
            mElapsedTimeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopup();
                }
            });
        }
        if (view_controls!= null) {
            view_controls.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopup();
                }
            });
        }
        if (mStatusTextView!= null) {
            mStatusTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopup();
                }
            });
        }
    }
}
