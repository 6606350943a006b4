/*
 * Completes OtherChildListView. The constructor loads the four label strings and registers this
 * view with its own notifier. The first onFinishInflate inflates list_child and fires the
 * notifier, so onViewChanged binds the four text views and the checkbox by id. It also forwards
 * checkbox changes to onCheckedChange. build returns a row in that finished state, which bind and
 * clear need because they dereference those fields.
 */
package eu.rallanor.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import eu.rallanor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OtherChildListView_
    extends OtherChildListView
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set on the first onFinishInflate so the layout is inflated and the fields bound only once.
     */
    private boolean alreadyInflated_ = false;

    public OtherChildListView_(Context context) {
        super(context);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.list_child, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        // Registration happens while this instance's notifier is current, so the notifyViewChanged
        // call in onFinishInflate reaches this view's onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mDateString = resources_.getString(R.string.date);
        mSpeedString = resources_.getString(R.string.speed);
        mLatString = resources_.getString(R.string.lat);
        mLonString = resources_.getString(R.string.lon);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static OtherChildListView build(Context context) {
        OtherChildListView_ instance = new OtherChildListView_(context);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * An id missing from the layout leaves its field null. Only the checkbox is null-checked
     * before its listener is attached.
     */
    public void onViewChanged(HasViews hasViews) {
        mDate = ((TextView) hasViews.internalFindViewById(R.id.date));
        mSpeed = ((TextView) hasViews.internalFindViewById(R.id.speed));
        mLat = ((TextView) hasViews.internalFindViewById(R.id.lat));
        mLon = ((TextView) hasViews.internalFindViewById(R.id.lon));
        mCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.checkbox));
        if (mCheckBox!= null) {
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    OtherChildListView_.this.onCheckedChange(isChecked);
                }
            });
        }
    }

}
