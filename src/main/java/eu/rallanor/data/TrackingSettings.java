/*
 * Holds location-tracking intervals and accuracy as Java-serializable state. The save interval
 * drives a derived interval in seconds that has no setter of its own. equals and hashCode compare
 * all five int fields, including the derived one.
 */
package eu.rallanor.data;

import eu.rallanor.utils.CoverageIgnore;

import java.io.Serializable;

public class TrackingSettings implements Serializable {
	private static final long serialVersionUID = 1264393003483634556L;

	/**
	 * Leaves every field at 0, including the derived interval.
	 */
	public TrackingSettings() {}

	/**
	 * Goes through setSaveInterval, not a direct assignment, so that mIntervalSeconds is derived
	 * as well.
	 */
	public TrackingSettings(final int saveInterval, final int sendInterval, final int intervalMeters, final int accuracy) {
		setSaveInterval(saveInterval);
		mSendInterval = sendInterval;
		mIntervalMeters = intervalMeters;
		mAccuracy = accuracy;
	}
	
	public int getSaveInterval() {
		return mSaveInterval;
	}
	
	public void setSaveInterval(final int saveInterval) {
		mSaveInterval = saveInterval;
		// Integer division rounds down, so a save interval of 15 gives 7 and a save interval of 1
		// gives 0.
		mIntervalSeconds = mSaveInterval / 2;
	}

	public int getSendInterval() {
		return mSendInterval;
	}
	
	public void setSendInterval(final int sendInterval) {
		mSendInterval = sendInterval;
	}

	public int getIntervalSeconds() {
		return mIntervalSeconds;
	}
	
	public int getIntervalMeters() {
		return mIntervalMeters;
	}
	
	public void setIntervalMeters(final int intervalMeters) {
		mIntervalMeters = intervalMeters;
	}
	
	public int getAccuracy() {
		return mAccuracy;
	}
	
	public void setAccuracy(final int accuracy) {
		mAccuracy = accuracy;
	}
	
	private int mSaveInterval;
	
	private int mSendInterval;
	
	/**
	 * Changed only through setSaveInterval, so it always stays half the save interval.
	 */
	private int mIntervalSeconds;
	
	private int mIntervalMeters;	
	
	private int mAccuracy; 

	/**
	 * Mixes all five fields with the usual multiply-by-31 scheme, so it stays consistent with
	 * equals.
	 */
	@CoverageIgnore
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mAccuracy;
		result = prime * result + mIntervalMeters;
		result = prime * result + mIntervalSeconds;
		result = prime * result + mSaveInterval;
		result = prime * result + mSendInterval;
		return result;
	}

	@CoverageIgnore
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Compares exact classes, so a subclass instance is never equal to a plain
		// TrackingSettings.
		if (getClass() != obj.getClass()) {
			return false;
		}
		TrackingSettings other = (TrackingSettings) obj;
		if (mAccuracy != other.mAccuracy) {
			return false;
		}
		if (mIntervalMeters != other.mIntervalMeters) {
			return false;
		}
		if (mIntervalSeconds != other.mIntervalSeconds) {
			return false;
		}
		if (mSaveInterval != other.mSaveInterval) {
			return false;
		}
		if (mSendInterval != other.mSendInterval) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return "[SaveInterval=" + mSaveInterval + ", SendInterval=" + mSendInterval + ", IntervalSeconds=" + mIntervalSeconds + ", IntervalMeters=" + mIntervalMeters + ", Accuracy=" +mAccuracy+ "]";
	}
}
