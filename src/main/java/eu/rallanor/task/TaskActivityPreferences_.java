/*
 * Gives typed access to the default SharedPreferences for the keys declared in
 * TaskActivityPreferences. Each reader method returns a field bound to a fixed key and its default
 * value. edit() returns an editor whose field methods are typed to return that same editor, so
 * several changes can be chained on one object. Readers and the editor name each key separately as
 * a string, so both must stay in step with the interface.
 */
package eu.rallanor.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class TaskActivityPreferences_
		extends SharedPreferencesHelper {

	public TaskActivityPreferences_(Context context) {
		// Uses the process-wide default preferences file, which matches the APPLICATION_DEFAULT
		// scope; these keys share that file with any other default preferences.
		super(PreferenceManager.getDefaultSharedPreferences(context));
	}

	/**
	 * Builds a new editor on each call, wrapping the same SharedPreferences object that the
	 * readers use.
	 */
	public TaskActivityPreferencesEditor_ edit() {
		return new TaskActivityPreferencesEditor_(getSharedPreferences());
	}

	public StringPrefField task_list_stack() {
		// Names the key as a string literal; if it differed from the editor's task_list_stack
		// literal, writes and reads would go to different entries.
		return stringField("task_list_stack", "");
	}

	public StringPrefField task_list_sort_str() {
		// The default "order_index" here must match the @DefaultString on the interface, and
		// task_list_prev_sort below uses the same default.
		return stringField("task_list_sort_str", "order_index");
	}

	public BooleanPrefField task_list_sort_reverse() {
		// Reads false when the key has never been written, so the list sorts forward by default.
		return booleanField("task_list_sort_reverse", false);
	}

	public IntPrefField task_list_tab() {
		// Tab index 0 is returned until a value is stored.
		return intField("task_list_tab", 0);
	}

	public StringPrefField task_list_prev_sort() {
		return stringField("task_list_prev_sort", "order_index");
	}

	public static final class TaskActivityPreferencesEditor_
			extends EditorHelper<TaskActivityPreferencesEditor_> {

		/**
		 * Package-private, so code outside this package obtains an editor only through edit().
		 */
		TaskActivityPreferencesEditor_(SharedPreferences sharedPreferences) {
			super(sharedPreferences);
		}

		public StringPrefEditorField<TaskActivityPreferencesEditor_> task_list_stack() {
			// The editor's fields carry no defaults; they only name the key that a staged value is
			// written under.
			return stringField("task_list_stack");
		}

		public StringPrefEditorField<TaskActivityPreferencesEditor_> task_list_sort_str() {
			return stringField("task_list_sort_str");
		}

		public BooleanPrefEditorField<TaskActivityPreferencesEditor_> task_list_sort_reverse() {
			return booleanField("task_list_sort_reverse");
		}

		public IntPrefEditorField<TaskActivityPreferencesEditor_> task_list_tab() {
			return intField("task_list_tab");
		}

		public StringPrefEditorField<TaskActivityPreferencesEditor_> task_list_prev_sort() {
			return stringField("task_list_prev_sort");
		}
	}
}
