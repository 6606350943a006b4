/*
 * Builds a RangeSeekView in code and binds its injected views. The constructor registers the
 * instance with its own OnViewChangedNotifier. build then calls onFinishInflate, which inflates
 * range_seek_view into this view and fires that notifier, so onViewChanged fills the four view
 * fields.
 */
package eu.rallanor.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.rallanor.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RangeSeekView_ extends RangeSeekView implements HasViews,
		OnViewChangedListener {

	/**
	 * Guards onFinishInflate so the layout is inflated and the views are bound at most once, even
	 * when it is called again.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public RangeSeekView_(Context context) {
		super(context);
		init_();
	}

	public static RangeSeekView build(Context context) {
		RangeSeekView_ instance = new RangeSeekView_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.range_seek_view, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// Puts this instance's notifier in place so the static registration lands on it, then
		// restores the previous notifier for other views.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@SuppressWarnings({ "unchecked", "TypeParameterUnusedInFormals" })
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) findViewById(id);
	}

	public void onViewChanged(HasViews hasViews) {
		mRangeMin = (TextView) hasViews.internalFindViewById(R.id.rangeMin);
        mRangeMax = (TextView) hasViews.internalFindViewById(R.id.rangeMax);
        mRangeView = (RelativeLayout) hasViews.internalFindViewById(R.id.rangeView);
        mRangeInfo = (TextView) hasViews.internalFindViewById(R.id.rangeInfo);
	}
}
