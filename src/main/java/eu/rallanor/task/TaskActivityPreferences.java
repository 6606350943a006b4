/*
 * Declares the task list's stored settings, held in the application's default shared preferences:
 * task_list_stack, the current and previous sort key, the reverse flag and the selected tab index.
 */
package eu.rallanor.task;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.APPLICATION_DEFAULT)
public interface TaskActivityPreferences {

    /**
     * Unlike the other keys, this one carries no default annotation.
     */
    String task_list_stack();

    @DefaultString("order_index")
    String task_list_sort_str();

    @DefaultBoolean(false)
    boolean task_list_sort_reverse();

    @DefaultInt(0)
    int task_list_tab();

    @DefaultString("order_index")
    String task_list_prev_sort();
}
