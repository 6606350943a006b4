/*
 * Supplies the fixed list of task states from Task.STATE_ITEMS to a spinner, using the platform's
 * simple spinner layouts for the closed view and the drop-down.
 */
package eu.rallanor.task.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import eu.rallanor.task.data.Task;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

@EBean
public class TaskStateAdapter extends ArrayAdapter<String> {

	public TaskStateAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item, Task.STATE_ITEMS);
	}
	
	@AfterInject
	void init() {
		// Runs after injection, which TaskStateAdapter_ triggers from its constructor and from
		// rebind.
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

}
