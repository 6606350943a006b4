package eu.rallanor.task.view;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import eu.rallanor.R;
import eu.rallanor.task.TaskTemplateGenerator;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DefaultTaskListItem_
        extends DefaultTaskListItem
        implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public DefaultTaskListItem_(Context context, TaskTemplateGenerator taskNameGenerator) {
        super(context, taskNameGenerator);
        init_();
    }

    public static DefaultTaskListItem build(Context context, TaskTemplateGenerator taskNameGenerator) {
        DefaultTaskListItem_ instance = new DefaultTaskListItem_(context, taskNameGenerator);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.task_list_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mCheckBox = hasViews.internalFindViewById(R.id.checkbox);
        nameTextView = hasViews.internalFindViewById(R.id.name);
        mTaskStatusView = hasViews.internalFindViewById(R.id.taskStatusView);
        if (mCheckBox != null) {
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    DefaultTaskListItem_.this.onCheckedChange(isChecked);
                }
            });
        }
    }

}
