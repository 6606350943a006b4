package eu.rallanor.task.view;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Sets;

import eu.rallanor.R;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.task.data.Task;

import java.util.Set;

import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * The task row of every user but CleanR's: a check box that selects the task, its name and its
 * status.
 */
@EViewGroup(R.layout.task_list_item)
public class DefaultTaskListItem extends LinearLayout implements TaskListItem {

	@ViewById(R.id.checkbox)
	CheckBox mCheckBox;
	@ViewById(R.id.name)
	TextView nameTextView;
	@ViewById(R.id.taskStatusView)
	TaskStatusView mTaskStatusView;

	TaskTemplateGenerator mTaskNameGenerator;

	private final Set<TaskSelectionChangeListener> mListeners = Sets.newHashSet();

	public DefaultTaskListItem(final Context context, final TaskTemplateGenerator taskNameGenerator) {
		super(context);
		this.mTaskNameGenerator = taskNameGenerator;
	}

	/**
	 * The check box shows whether the task is selected; the tag is cleared while it is set, so
	 * that setting it is not reported as the user's change.
	 */
	@Override
	public void bind(final Task task, final boolean selected) {
		setTag(null);
		mCheckBox.setChecked(selected);
		setTag(task);

		nameTextView.setText(Html.fromHtml(mTaskNameGenerator.getName(task)));

		mTaskStatusView.bind(task, false);
	}

	@CheckedChange(R.id.checkbox)
	void onCheckedChange(boolean checked) {
		final Task task = (Task) getTag();
		if (task != null) {
			for (TaskSelectionChangeListener listener : mListeners) {
				listener.taskChecked(task, checked);
			}
		}
	}

	@Override
	public void addTaskSelectionChangeListener(TaskSelectionChangeListener taskSelectionChangeListener) {
		mListeners.add(taskSelectionChangeListener);
	}

	@Override
	public void removeTaskValueChangeListener(TaskSelectionChangeListener taskSelectionChangeListener) {
		mListeners.remove(taskSelectionChangeListener);
	}

	@Override
	public View getView() {
		return this;
	}
}
