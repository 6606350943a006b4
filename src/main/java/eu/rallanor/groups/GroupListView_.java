/*
 * Subclass of GroupListView that inflates the group_list layout into itself, binds the annotated
 * fields and hooks up the filter's text watcher. Construction registers the view with its own
 * change notifier. onFinishInflate inflates once and fires that notifier, which calls
 * onViewChanged to fill the fields and finally run init. The static build methods create the view
 * from code, where no inflater would call onFinishInflate.
 */
package eu.rallanor.groups;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import eu.rallanor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupListView_
    extends GroupListView
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps onFinishInflate from inflating the layout a second time if it is called more than
     * once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public GroupListView_(Context context) {
        super(context);
        init_();
    }

    public GroupListView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static GroupListView build(Context context, AttributeSet attrs) {
        GroupListView_ instance = new GroupListView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.group_list, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static registration call targets whichever notifier is current, so this one is
        // swapped in just long enough to register this view, and the previous one is then put
        // back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static GroupListView build(Context context) {
        GroupListView_ instance = new GroupListView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mListView = ((ExpandableListView) hasViews.internalFindViewById(android.R.id.list));
        mEmptyView = hasViews.internalFindViewById(android.R.id.empty);
        mEditText = ((EditText) hasViews.internalFindViewById(R.id.filter));
        {
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.filter));
            if (view != null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only onTextChanged forwards anything, and it passes the full current
                        // text, not just the changed range.
                        GroupListView_.this.onFilterChange(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                });
            }
        }
        // Comes last because init uses mListView and mEmptyView, which are only set by the lines
        // above.
        init();
    }

}
