/*
 * Shows a mixed list of task rows and thin separator rows, tracks which tasks the user has ticked,
 * and filters rows by a search text. Row views come from the injected factory and are rebound on
 * each getView with the task and its ticked state from mSelectedTasks. Tick changes arrive through
 * mListener, which updates the set and posts a selection event. setItems supplies the full list
 * that an empty query restores; TaskFilter builds results off the list and publishResults replaces
 * the adapter's rows with them.
 */
package eu.rallanor.task.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.event.TaskSelectionChangedEvent;
import eu.rallanor.task.view.TaskListItem;
import eu.rallanor.task.view.TaskListItemFactory;

import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * List adapter used for displaying array of {@code Task} objects in task list widget. 
 *
 */
@EBean
public class TaskListAdapter extends ArrayAdapter<TaskAdapter> implements Filterable {

	/**
	 * Set by TaskListAdapter_ at construction and used whenever getView has no view to recycle.
	 */
	@Bean
	TaskListItemFactory mTaskListItemFactory;

	/**
	 * Captured once at construction, so lowercasing in the filter keeps this locale even if the
	 * default changes later.
	 */
	private final Locale mLocale;

	/**
	 * Stays null until setItems is called; the filter then searches the rows currently shown
	 * instead.
	 */
	private List<TaskAdapter> items;

	private TaskFilter mFilter;

	/**
	 * Membership uses Task's equals and hashCode, and rows read it on every bind, so ticks survive
	 * filtering and view recycling.
	 */
	private final Set<Task> mSelectedTasks = Sets.newHashSet();

	/**
	 * One listener is shared by every row view the factory creates.
	 */
	private final TaskListItem.TaskSelectionChangeListener mListener = new TaskListItem.TaskSelectionChangeListener() {
		@Override
		public void taskChecked(Task task, boolean selected) {
			if (selected) {
				mSelectedTasks.add(task);
			} else {
				mSelectedTasks.remove(task);
			}
			// Posts the live set itself, so subscribers see later changes to it too.
			EventBus.getDefault().post(new TaskSelectionChangedEvent(mSelectedTasks));
		}

	};

	public TaskListAdapter(Context context) {
		super(context, R.layout.task_list_item);  
		mLocale = Locale.getDefault();
	}

	/**
	 * Sets {@code TaskAdapter} list items for processing
	 * @param items - items to process
	 */
	public void setItems(List<TaskAdapter> items) {
		this.items = items;
	}

	// The full list is sorted with the shown rows, so an empty query restores it in this order.
	@Override
	public void sort(Comparator<? super TaskAdapter> comparator) {
		super.sort(comparator);
		if (items != null)
			Collections.sort(items, comparator);
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a separator (no task) and type 1 is a task row, which keeps the two kinds of
		// recycled view apart.
		return getItem(position).mTask == null ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two types from getItemViewType, or a separator view could be recycled
		// into a task row and fail the cast below.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaskAdapter adapter = getItem(position);
		View v = null;
		if (adapter.mTask != null) {
			TaskListItem itemView;
			Task task = adapter.mTask;
			if (convertView == null) {
				itemView = mTaskListItemFactory.create(getContext(), mListener);
			} else {
				// The cast holds because the list only hands back a view of the same type as this
				// position.
				itemView = (TaskListItem) convertView;
			}
			// The checked state is set every time because a recycled view may still show the
			// previous task's tick.
			itemView.bind(task, mSelectedTasks.contains(task));
			v = itemView.getView();
		} else {
			if (convertView == null) {
				// A separator is a plain view at least 3 pixels high with a solid background.
				View paddingView = new View(getContext());
				paddingView.setBackgroundColor(Color.GREEN);
				paddingView.setMinimumHeight(3);
				v = paddingView;
			} else {
				v = convertView;
			}
		}
		return v;
	}

	@Override
	public Filter getFilter() {
		// Created on first use and reused after that.
		if (mFilter == null) {
			mFilter = new TaskFilter();
		}
		return mFilter;
	}

	/**
	 * Get collection of tasks that are selected for further processing.
	 * @return - collection of selected tasks
	 */
	public Set<Task> getSelectedTasks() {
		return mSelectedTasks;
	}

	/**
	 * Filter implementation for {@code TaskListAdapter}. 
	 * Used for matching search query against task name, dates and target name.
	 */
	public class TaskFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();

			List<TaskAdapter> resultList = Lists.newArrayList();
			if (constraint != null && constraint.length() != 0) {
				String search = constraint.toString().toLowerCase(mLocale);
				List<TaskAdapter> source = items;
				// With no full list set, the search runs over whatever rows are displayed now, so
				// a later query searches only within an earlier query's results.
				if (source == null) {
					source = Lists.newArrayList();
					for (int i = 0; i < getCount(); i++) {
						source.add(getItem(i));
					}
				}
				for (TaskAdapter ra : source) {
					// Separators never appear in search results.
					if (ra.mTask == null) {
						continue;
					}
					Task task = ra.mTask;
					String name = task.getName().toLowerCase(mLocale);
					// Only the first target's name is searched; a null or empty target list gives
					// an empty string.
					String targetName = (task.getTarget() == null || task.getTarget().isEmpty()) ? "" : task.getTarget().get(0).name.toLowerCase(mLocale);
					// Decomposes accented letters and strips the marks, e.g. "café" becomes
					// "cafe", so the query "cafe" matches it.
					String norm = Normalizer.normalize(name, Form.NFD);
				    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
				    String normName = pattern.matcher(norm).replaceAll("");
				    
					norm = Normalizer.normalize(targetName, Form.NFD);
				    pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
				    targetName = pattern.matcher(norm).replaceAll("");
					
					// The dates are matched as stored, without lowercasing or accent stripping.
					if (normName.contains(search)
							|| !Strings.isNullOrEmpty(task.getToDate()) && task.getToDate().contains(search)
							|| !Strings.isNullOrEmpty(task.getFromDate()) && task.getFromDate().contains(search)
							|| targetName.contains(search)) {
						resultList.add(ra);
					}
				}
			} else if (items != null) {
				// An empty query restores the full list set through setItems, in the last sort's
				// order, so a cleared search brings back separators too.
				filterResults.values = items;
				filterResults.count = items.size();
				return filterResults;
			} else {
				// With no query and no full list, the current rows are republished unchanged.
				for (int i = 0; i < getCount(); i++) {
					resultList.add(getItem(i));
				}
			}

			filterResults.count = resultList.size();
			filterResults.values = resultList;

			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List<TaskAdapter> resultList = (List<TaskAdapter>) results.values;
			// Replaces every shown row with the results; a null result list leaves the adapter
			// empty.
			clear();
			if (resultList != null) {
				for (TaskAdapter ra : resultList) {
					add(ra);
				}
			}
			// Zero results invalidate the data set instead of reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
