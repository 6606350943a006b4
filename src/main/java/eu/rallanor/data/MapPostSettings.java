/*
 * Mutable map and tracking settings: server host and port, zoom, priority, follow timeout,
 * distance-to-target and RFID display flags, with defaults set on the fields. clone builds a new
 * instance from all seven values. equals compares priority, server, port, zoom and the RFID flag.
 * hashCode and toString use only priority, server, port and zoom.
 */
package eu.rallanor.data;

import eu.rallanor.utils.CoverageIgnore;

public class MapPostSettings implements Cloneable {
	public static final String DEFAULT_TRACKING_SERVER = "gps.rallanor.eu";
	public static final String DEFAULT_TRACKING_SERVER_PORT = "60060";

	private String mTrackingServer = DEFAULT_TRACKING_SERVER;
	/**
	 * Parses the default port string once, so a default-built instance holds the int 60060.
	 */
	private int mTrackingServerPort = Integer.valueOf(DEFAULT_TRACKING_SERVER_PORT);
	private boolean mUseZoom = false;
	/**
	 * Priority 100 applies whenever the no-argument constructor is used.
	 */
	private int mPriority = 100;
	private boolean mUseFollowTimeout = true;
	private boolean mShowDistanceToTarget = true;
	private boolean mShowRFIDNoWeight = true;

	public MapPostSettings() {

	}

	public MapPostSettings(String pTrackingServer, int pTrackingServerPort, boolean pUseZoom, int pPriority, boolean pUseFollowTimeout, boolean pShowDistanceToTarget, boolean pShowRFIDNoWeight) {
		mTrackingServer = pTrackingServer;
		mTrackingServerPort = pTrackingServerPort;
		mUseZoom = pUseZoom;
		mPriority = pPriority;
		mUseFollowTimeout = pUseFollowTimeout;
		mShowDistanceToTarget = pShowDistanceToTarget;
		mShowRFIDNoWeight = pShowRFIDNoWeight;
	}

	public int getPriority() {
		return mPriority;
	}

	public void setPriority(int pPriority) {
		mPriority = pPriority;
	}

	public String getTrackingServer() {
		return mTrackingServer;
	}

	public void setTrackingServer(String pTrackingServer) {
		mTrackingServer = pTrackingServer;
	}

	public int getTrackingServerPort() {
		return mTrackingServerPort;
	}

	public void setTrackingServerPort(int pTrackingServerPort) {
		mTrackingServerPort = pTrackingServerPort;
	}

	public boolean isShowRFIDNoWeight() {
		return mShowRFIDNoWeight;
	}

	public void setShowRFIDNoWeight(boolean pShowRFIDNoWeight) {
		mShowRFIDNoWeight = pShowRFIDNoWeight;
	}

	public boolean isUseZoom() {
		return mUseZoom;
	}

	public void setUseZoom(boolean pUseZoom) {
		mUseZoom = pUseZoom;
	}

	public boolean isUseFollowTimeout() {
		return mUseFollowTimeout;
	}

	public void setUseFollowTimeout(boolean pUseFollowTimeout) {
		mUseFollowTimeout = pUseFollowTimeout;
	}

	public boolean isShowDistanceToTarget() {
		return mShowDistanceToTarget;
	}

	public void setShowDistanceToTarget(boolean pShowDistanceToTarget) {
		mShowDistanceToTarget = pShowDistanceToTarget;
	}
	
	/**
	 * Mixes priority, server, port and zoom with multiplier 31; zoom adds 1231 when true and 1237
	 * when false. Every field hashed here is also compared by equals, so equal settings always
	 * hash alike.
	 */
	@CoverageIgnore
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mPriority;
		result = prime * result + ((mTrackingServer == null) ? 0 : mTrackingServer.hashCode());
		result = prime * result + mTrackingServerPort;
		result = prime * result + (mUseZoom ? 1231 : 1237);
		return result;
	}

	/**
	 * Settings that differ only in follow timeout or distance-to-target compare equal. Two that
	 * differ only in the RFID flag compare unequal, yet they still hash alike.
	 */
	@CoverageIgnore
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapPostSettings other = (MapPostSettings) obj;
		if (mPriority != other.mPriority)
			return false;
		if (mTrackingServer == null) {
			if (other.mTrackingServer != null)
				return false;
		} else if (!mTrackingServer.equals(other.mTrackingServer))
			return false;
		if (mTrackingServerPort != other.mTrackingServerPort)
			return false;
		if (mUseZoom != other.mUseZoom)
			return false;
		if (mShowRFIDNoWeight != other.mShowRFIDNoWeight)
			return false;
		return true;
	}

	@CoverageIgnore
	@Override
	public String toString() {
		return "MapPostSettings [trackingServer=" + mTrackingServer + ", trackingServerPort=" + mTrackingServerPort + ", use_zoom=" + mUseZoom + ", m_priority=" + mPriority + "]";
	}

	/**
	 * Copies through the full constructor instead of super.clone, so this override never actually
	 * throws CloneNotSupportedException. All seven values carry over, and the server String is
	 * shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new MapPostSettings(mTrackingServer, mTrackingServerPort, mUseZoom, mPriority, mUseFollowTimeout, mShowDistanceToTarget, mShowRFIDNoWeight);
	}
}
