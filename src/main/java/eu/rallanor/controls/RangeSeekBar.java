package eu.rallanor.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs selecting a range between an absolute minimum and maximum.
 * Values are of the number type of the bounds (Integer, Long, Float or Double); whole-number types
 * are rounded to the nearest value.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private static final int THUMB_RADIUS_DP = 12;
	private static final int LINE_HEIGHT_DP = 4;

	private static final int NO_THUMB = 0, MIN_THUMB = 1, MAX_THUMB = 2;

	private final T mAbsoluteMin;
	private final double mMin;
	private final double mMax;

	/**
	 * Selected positions between 0 (absolute minimum) and 1 (absolute maximum).
	 */
	private double mNormalizedMin = 0d;
	private double mNormalizedMax = 1d;

	private int mPressedThumb = NO_THUMB;
	private boolean mNotifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> mListener;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mThumbRadius;
	private final float mLineHeight;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		if (!(absoluteMinValue instanceof Integer || absoluteMinValue instanceof Long
				|| absoluteMinValue instanceof Float || absoluteMinValue instanceof Double)) {
			throw new IllegalArgumentException("Unsupported number type " + absoluteMinValue.getClass());
		}
		mAbsoluteMin = absoluteMinValue;
		mMin = absoluteMinValue.doubleValue();
		mMax = absoluteMaxValue.doubleValue();
		float density = context.getResources().getDisplayMetrics().density;
		mThumbRadius = THUMB_RADIUS_DP * density;
		mLineHeight = LINE_HEIGHT_DP * density;
		setFocusable(true);
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mListener = listener;
	}

	/**
	 * When true the listener hears every move of a thumb, otherwise only the value at release.
	 */
	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		mNotifyWhileDragging = notifyWhileDragging;
	}

	public T getSelectedMinValue() {
		return toValue(mNormalizedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(mNormalizedMax);
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		double v = mMin + normalized * (mMax - mMin);
		if (mAbsoluteMin instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(v));
		} else if (mAbsoluteMin instanceof Long) {
			return (T) Long.valueOf(Math.round(v));
		} else if (mAbsoluteMin instanceof Float) {
			return (T) Float.valueOf((float) v);
		}
		return (T) Double.valueOf(v);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = (int) (mThumbRadius * 10);
		}
		int height = (int) (mThumbRadius * 2) + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	private float left() {
		return getPaddingLeft() + mThumbRadius;
	}

	private float right() {
		return getWidth() - getPaddingRight() - mThumbRadius;
	}

	private float toScreen(double normalized) {
		return (float) (left() + normalized * (right() - left()));
	}

	private double toNormalized(float x) {
		float width = right() - left();
		if (width <= 0) {
			return 0d;
		}
		return Math.min(1d, Math.max(0d, (x - left()) / width));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float minX = toScreen(mNormalizedMin);
		float maxX = toScreen(mNormalizedMax);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.GRAY);
		canvas.drawRect(left(), centerY - mLineHeight / 2, right(), centerY + mLineHeight / 2, mPaint);
		mPaint.setColor(Color.rgb(51, 181, 229));
		canvas.drawRect(minX, centerY - mLineHeight / 2, maxX, centerY + mLineHeight / 2, mPaint);

		drawThumb(canvas, minX, centerY, mPressedThumb == MIN_THUMB);
		drawThumb(canvas, maxX, centerY, mPressedThumb == MAX_THUMB);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		mPaint.setColor(pressed ? Color.rgb(51, 181, 229) : Color.WHITE);
		canvas.drawCircle(x, y, mThumbRadius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawCircle(x, y, mThumbRadius, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mPressedThumb = thumbAt(event.getX());
				if (mPressedThumb == NO_THUMB) {
					return super.onTouchEvent(event);
				}
				setPressed(true);
				getParent().requestDisallowInterceptTouchEvent(true);
				move(event.getX());
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPressedThumb != NO_THUMB) {
					move(event.getX());
					if (mNotifyWhileDragging) {
						notifyListener();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPressedThumb != NO_THUMB) {
					move(event.getX());
					mPressedThumb = NO_THUMB;
					setPressed(false);
					invalidate();
					notifyListener();
				}
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * The thumb within reach of x, the nearer one if both are; NO_THUMB if none.
	 */
	private int thumbAt(float x) {
		float minDistance = Math.abs(x - toScreen(mNormalizedMin));
		float maxDistance = Math.abs(x - toScreen(mNormalizedMax));
		if (minDistance > mThumbRadius && maxDistance > mThumbRadius) {
			return NO_THUMB;
		}
		// When the thumbs overlap, the one that can still move toward x is taken.
		if (minDistance == maxDistance) {
			return x < toScreen(mNormalizedMin) ? MIN_THUMB : MAX_THUMB;
		}
		return minDistance < maxDistance ? MIN_THUMB : MAX_THUMB;
	}

	/**
	 * Moves the pressed thumb to x, never past the other thumb.
	 */
	private void move(float x) {
		double normalized = toNormalized(x);
		if (mPressedThumb == MIN_THUMB) {
			mNormalizedMin = Math.min(normalized, mNormalizedMax);
		} else if (mPressedThumb == MAX_THUMB) {
			mNormalizedMax = Math.max(normalized, mNormalizedMin);
		}
		invalidate();
	}

	private void notifyListener() {
		if (mListener != null) {
			mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
		}
	}
}
