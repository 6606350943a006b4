/*
 * Subclass that inflates the task_unit layout into the view, binds its three child views and
 * supplies the adapter and data source. build constructs the view and calls onFinishInflate
 * itself. That call inflates the layout once and then notifies onViewChanged, which looks up the
 * children and runs init so the spinner gets its adapter.
 */
package eu.rallanor.task.unit.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.task.unit.TaskUnitDataSource_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskUnitQuantityView_
    extends TaskUnitQuantityView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TaskUnitQuantityView_(Context context) {
        super(context);
        init_();
    }

    public static TaskUnitQuantityView build(Context context) {
        TaskUnitQuantityView_ instance = new TaskUnitQuantityView_(context);
        // A view built in code is not finished by an inflater, so inflation and view binding are
        // started here.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second onFinishInflate call from inflating the layout again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.task_unit, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The view registers on its own notifier by swapping it in for the duration of the
        // registration and then restoring the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter is set here in the constructor, before inflation triggers init, which hands
        // mAdapter to the spinner.
        mAdapter = UnitAdapter_.getInstance_(getContext());
        mDataSource = TaskUnitDataSource_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mQuantity = (EditText) hasViews.internalFindViewById(R.id.editText1);
        mMeasurement = (Spinner) hasViews.internalFindViewById(R.id.spinner1);
        mMeasureLabel = (TextView) hasViews.internalFindViewById(R.id.textView2);
        // init runs only after the children are found, since it uses mMeasurement.
        init();
    }

}
