/*
 * Downloads traffic segments as JSON on one background thread every five minutes, merges their
 * regions into one bounding region, stores the snapshot and posts it to a listener on the main
 * thread. startTrafficUpdates and stopTrafficUpdates toggle the updatingTraffic flag. A cached
 * snapshot that is still fresh is delivered at once and postpones the first fetch until it
 * expires. The trafficData and listener fields are read by both the worker thread and the main
 * thread.
 */
package eu.midetec.android.traffic;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.midetec.maps.Region;
import eu.rallanor.json.Json;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used for map traffic data updates and stores the latest traffic data.
 */
public class TrafficManager {
	private static final String TAG = "TrafficManager";

	/**
	 * Five minutes in milliseconds, used both as the freshness limit for cached data and as the
	 * pause between fetches.
	 */
	private static final long TRAFFIC_DATA_VALIDITY = 5 * 60 * 1000;

	private static final String URL_STRING = "https://maps.example/kijs/server_scripts/traffic/get_traffic_info.php?kijs=MAPP&format=json";

	private TrafficData trafficData;

	private boolean updatingTraffic;

	private ScheduledThreadPoolExecutor executor;

	private OnUpdatedTrafficListener onUpdateTrafficListener;

	/**
	 * Start latest traffic data updates. If traffic data currently exists, then the <var>OnUpdateTrafficListener</var> is called immediately, if the data has not expired;
	 */
	public void startTrafficUpdates() {
		// Repeat calls while running do nothing, so only one executor is active at a time.
		if (updatingTraffic) {
			return;
		}

		long now = System.currentTimeMillis();
		long delay = 0;

		if (trafficData != null) {
			long dataAge = now - trafficData.timestamp;
			// Data two minutes old is posted now, and the first fetch waits the remaining three
			// minutes (180000 ms); expired data is not posted and the fetch starts at once.
			if (dataAge < TRAFFIC_DATA_VALIDITY) {
				postUpdatedTraffic(trafficData);
				delay = TRAFFIC_DATA_VALIDITY - dataAge;
			}
		}

		updatingTraffic = true;
		// A new executor is created on each start because shutdownNow leaves the previous one
		// unusable.
		executor = new ScheduledThreadPoolExecutor(1);

		// With a fixed delay, each fetch starts five minutes after the previous one finished.
		executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					List<TrafficInfo> result = Json.reader(new TypeReference<List<TrafficInfo>>() {
					}).readValue(new URL(URL_STRING));

					// A null or empty response keeps the previous snapshot and notifies nobody.
					if (result == null || result.isEmpty()) {
						return;
					}

					// Bounds start inverted so the first segment replaces each of them; every
					// entry must carry a region.
					Region totalRegion = new Region(Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE);
					for (TrafficInfo ti : result) {
						totalRegion.left = Math.min(totalRegion.left, ti.region.left);
						totalRegion.top = Math.max(totalRegion.top, ti.region.top);
						totalRegion.right = Math.max(totalRegion.right, ti.region.right);
						totalRegion.bottom = Math.min(totalRegion.bottom, ti.region.bottom);
					}

					TrafficData newData = new TrafficData();
					newData.data = result;
					newData.region = totalRegion;

					trafficData = newData;
					// The flag check skips notifying when stop ran while this fetch was in flight.
					if (onUpdateTrafficListener != null && updatingTraffic) {
						postUpdatedTraffic(trafficData);
					}
				} catch (IOException e) {
					// Only IOException is caught; any other exception thrown here would suppress
					// all later scheduled runs.
					Log.e(getClass().getName(), e.getMessage(), e);
				}
			}
		}, delay, TRAFFIC_DATA_VALIDITY, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stop traffic data updates.
	 */
	public void stopTrafficUpdates() {
		if (!updatingTraffic) {
			return;
		}

		// Cancels the pending schedule and interrupts a fetch that is running.
		executor.shutdownNow();
		updatingTraffic = false;
	}

	/**
	 * Call callback on UI thread.
	 * 
	 * @param currentTraffic
	 *            Data passed to callback.
	 */
	private void postUpdatedTraffic(final TrafficData currentTraffic) {
		// Posting through the main looper makes the listener run on the UI thread.
		new Handler(Looper.getMainLooper()).post(new OnUpdatedTrafficRunnable(currentTraffic));
	}

	public OnUpdatedTrafficListener getOnUpdateTrafficListener() {
		return onUpdateTrafficListener;
	}

	public void setOnUpdateTrafficListener(OnUpdatedTrafficListener onUpdateTrafficListener) {
		this.onUpdateTrafficListener = onUpdateTrafficListener;
	}

	public interface OnUpdatedTrafficListener {
		void onUpdatedTraffic(TrafficManager trafficManager, TrafficData trafficData);
	}

	private class OnUpdatedTrafficRunnable implements Runnable {
		private TrafficData trafficData;

		public OnUpdatedTrafficRunnable(TrafficData trafficData) {
			this.trafficData = trafficData;
		}

		@Override
		public void run() {
			// The listener is read when the runnable runs, so one cleared after posting is not
			// called; it receives the snapshot captured at post time.
			if (onUpdateTrafficListener != null) {
				onUpdateTrafficListener.onUpdatedTraffic(TrafficManager.this, trafficData);
			}
		}
	}
}
