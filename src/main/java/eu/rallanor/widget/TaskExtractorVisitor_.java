/*
 * Creates a TaskExtractorVisitor wired to a TaskDataSource for a given context. getInstance_ makes
 * a new instance on every call, and rebind swaps the context and fetches a data source for the new
 * one.
 */
package eu.rallanor.widget;

import android.content.Context;

import eu.rallanor.task.TaskDataSource_;

public final class TaskExtractorVisitor_ extends TaskExtractorVisitor {

	private Context context_;

	private TaskExtractorVisitor_(Context context) {
		context_ = context;
		init_();
	}

	public static TaskExtractorVisitor_ getInstance_(Context context) {
		return new TaskExtractorVisitor_(context);
	}

	private void init_() {
		mTaskDataSource = TaskDataSource_.getInstance_(context_);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
