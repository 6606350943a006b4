/*
 * Wraps a RangeSeekBar in an inflated layout that has labels for the selected minimum and maximum
 * and an info line. A single setRange call creates the bar and adds it to mRangeView. After that,
 * each value change from the bar updates both labels and is then forwarded to every registered
 * OnRangeChangeListener. Until setRange runs, getMinimum and getMaximum return null.
 */
package eu.rallanor.view;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;

import eu.rallanor.R;
import eu.rallanor.controls.RangeSeekBar;

import java.util.List;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.range_seek_view)
public class RangeSeekView extends RelativeLayout {

	@ViewById(R.id.rangeMin)
	TextView mRangeMin;

	@ViewById(R.id.rangeMax)
	TextView mRangeMax;

	@ViewById(R.id.rangeView)
	RelativeLayout mRangeView;

	@ViewById(R.id.rangeInfo)
	TextView mRangeInfo;

	/**
	 * The labels are updated before outside listeners run, so by the time a listener is called the
	 * shown text already matches the new values.
	 */
	private final RangeSeekBar.OnRangeSeekBarChangeListener<Integer> mListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
		@Override
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
			mRangeMin.setText(minValue.toString());
			mRangeMax.setText(maxValue.toString());

			notifyOnRangeChangeListener(minValue, maxValue);
		}
	};

	RangeSeekBar<Integer> mSeekBar;

	private final List<OnRangeChangeListener> mRangeChangeListeners = Lists.newArrayList();

	public RangeSeekView(Context context) {
		super(context);
	}

	/**
	 * Callable once only: a second call throws IllegalArgumentException rather than replacing the
	 * bar. It uses the injected views, so they must be bound before it is called.
	 */
	public void setRange(Integer minValue, Integer maxValue) {
		if (mSeekBar == null) {
			// Setup the new range seek bar
			mSeekBar = new RangeSeekBar<Integer>(minValue, maxValue, getContext());
			mSeekBar.setOnRangeSeekBarChangeListener(mListener);
			mSeekBar.setNotifyWhileDragging(true);
			mRangeView.addView(mSeekBar);
			mRangeMin.setText(String.valueOf(minValue));
			mRangeMax.setText(String.valueOf(maxValue));
		} else {
			throw new IllegalArgumentException("setRange must be called only once");
		}
	}

	/**
	 * Returns null while no bar exists, that is, before setRange has been called.
	 */
	public Integer getMinimum() {
		if (mSeekBar != null) {
			return mSeekBar.getSelectedMinValue();
		}
		return null;
	}

	public Integer getMaximum() {
		if (mSeekBar != null) {
			return mSeekBar.getSelectedMaxValue();
		}
		return null;
	}

	public void setInfoText(String info) {
		mRangeInfo.setText(info);
	}

	public void addOnRangeChangeListener(OnRangeChangeListener listener) {
		mRangeChangeListeners.add(listener);
	}

	public void removeOnRangeChangeListener(OnRangeChangeListener listener) {
		mRangeChangeListeners.remove(listener);
	}

	/**
	 * Null entries are skipped, and a listener added twice is called twice because the list allows
	 * duplicates.
	 */
	private void notifyOnRangeChangeListener(Integer min, Integer max) {
		for (OnRangeChangeListener listener : mRangeChangeListeners) {
			if (listener != null) {
				listener.onRangeValuesChanged(min, max);
			}
		}
	}

	public interface OnRangeChangeListener {
		void onRangeValuesChanged(Integer minValue, Integer maxValue);
	}
}
