/*
 * Reports a two-finger press held for more than two seconds to a listener, timed across successive
 * touch events; all other touches go on to the default handling.
 */
package eu.rallanor.map.overlays;

import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class GestureOverlay extends Overlay {

	public interface GestureListener {
		void doubleLongPress();
	}

	private GestureListener m_listener;

	public GestureOverlay(GestureListener listener) {
		m_listener = listener;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	// Start time of the current two-finger press, -1 when none is in progress
	private long m_start = -1;

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {

		// The time is checked only when a touch event arrives, so the callback fires on the first
		// two-pointer event after 2000 ms, e.g. a move at 2100 ms; any event with another pointer
		// count restarts the timer.
		if (event.getPointerCount() == 2) {
			if (m_start == -1) {
				m_start = System.currentTimeMillis();
			} else {
				if (System.currentTimeMillis() - m_start > 2000) {
					if (m_listener != null) {
						m_listener.doubleLongPress();
						m_start = -1;
					}
					return true;
				}
			}
		} else {
			m_start = -1;
		}

		return super.onTouchEvent(event, mapView);
	}
}
