/*
 * A concrete list row wired up by the annotation framework. Construction assigns the color values
 * and the singleton managers. The first onFinishInflate then inflates the row layout into this
 * view and notifies the listener, which looks up each child view and hooks the buttons to the
 * parent's click handlers. build performs both steps, so a row it returns has all of these fields
 * set before bind is called.
 */
package eu.rallanor.task.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.task.StatusChangeDialogManager;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.user.settings.UserSettingsManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CleanRTaskListItem_
        extends CleanRTaskListItem
        implements HasViews, OnViewChangedListener {

    /**
     * The flag prevents a second inflation when onFinishInflate is called both by build and later
     * by the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CleanRTaskListItem_(Context context, TaskTemplateGenerator taskNameGenerator, StatusChangeDialogManager statusChangeDialogManager) {
        super(context, taskNameGenerator, statusChangeDialogManager);
        init_();
    }

    /**
     * Calling onFinishInflate here is what inflates the layout; a row made with the constructor
     * alone keeps null view fields.
     */
    public static CleanRTaskListItem build(Context context, TaskTemplateGenerator taskNameGenerator, StatusChangeDialogManager statusChangeDialogManager) {
        CleanRTaskListItem_ instance = new CleanRTaskListItem_(context, taskNameGenerator, statusChangeDialogManager);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflating with this view as the root attaches the layout's children to the row, and
            // the lookups in onViewChanged depend on that.
            inflate(getContext(), R.layout.task_list_item_cleanr, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // While this instance's notifier is installed, the listener registration goes to it; the
        // previous notifier is put back at the end of init_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Colors and managers are set during construction, before inflation, so they are ready
        // when bind runs.
        darkGray = ContextCompat.getColor(getContext(), R.color.dark_grey_text);
        transparent = ContextCompat.getColor(getContext(), android.R.color.transparent);

        mManager = StatusGroupManager_.getInstance_(getContext());
        mUserSettingsManager = UserSettingsManager_.getInstance_(getContext());
        mUserTimeZone = UserTimeZone_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        nameTextView = hasViews.internalFindViewById(R.id.name);
        mTaskStatusView = hasViews.internalFindViewById(R.id.taskStatusView);
        timeBarView = hasViews.internalFindViewById(R.id.timeBar);
        mCompleteButton = hasViews.internalFindViewById(R.id.completeButton);
        mStartButton = hasViews.internalFindViewById(R.id.startButton);
        mStopButton = hasViews.internalFindViewById(R.id.stopButton);
        mProblemButton = hasViews.internalFindViewById(R.id.problemButton);
        mCommentButton = hasViews.internalFindViewById(R.id.commentButton);
        mImageView = hasViews.internalFindViewById(R.id.imageView1);
        // Each null check lets a layout that lacks a given button skip its listener instead of
        // failing.
        if (mCompleteButton != null) {
            mCompleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CleanRTaskListItem_.this.onCompleteClick();
                }
            });
        }
        if (mStartButton != null) {
            mStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CleanRTaskListItem_.this.onStartClick();
                }
            });
        }
        if (mProblemButton != null) {
            mProblemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CleanRTaskListItem_.this.onProblemClick();
                }
            });
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CleanRTaskListItem_.this.onStopClick();
                }
            });
        }
        if (mCommentButton != null) {
            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CleanRTaskListItem_.this.onCommentClick();
                }
            });
        }
    }

}
