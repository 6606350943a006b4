/*
 * Supplies OtherGroupListView with its content. Each constructor registers this view with its own
 * notifier. The first onFinishInflate inflates list_group into the view, then fills the name and
 * selector fields through onViewChanged. Two build factories match the two constructors and return
 * instances that are already finished. When the view is inflated from XML, the attribute
 * constructor runs and the framework calls onFinishInflate itself.
 */
package eu.rallanor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.rallanor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OtherGroupListView_
    extends OtherGroupListView
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private boolean alreadyInflated_ = false;

    public OtherGroupListView_(Context context) {
        super(context);
        init_();
    }

    public OtherGroupListView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static OtherGroupListView build(Context context, AttributeSet attrs) {
        OtherGroupListView_ instance = new OtherGroupListView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // Without this flag a second call would inflate list_group again and add a duplicate set
        // of children.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_group, this);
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
        return ((T) findViewById(id));
    }

    public static OtherGroupListView build(Context context) {
        OtherGroupListView_ instance = new OtherGroupListView_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * The fields are assigned by id lookup after inflation; a layout lacking either id leaves the
     * matching field null.
     */
    public void onViewChanged(HasViews hasViews) {
        mName = ((TextView) hasViews.internalFindViewById(R.id.name));
        mSelector = ((ImageView) hasViews.internalFindViewById(R.id.selector));
    }

}
