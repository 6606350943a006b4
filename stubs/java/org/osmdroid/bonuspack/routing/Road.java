/*
 * Stand-in for osmbonuspack's Road: only the members this app calls. A route as a list of points
 * with its status, length and duration; Parcelable so it can be kept in a saved-state Bundle.
 */
package org.osmdroid.bonuspack.routing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class Road implements Parcelable {

	/** The route was found; mRouteHigh holds its points. */
	public static final int STATUS_OK = 0;
	/** No route (not computed yet, or the routing failed). */
	static final int STATUS_INVALID = -1;

	public int mStatus;
	/** Duration, in seconds. */
	public double mDuration;
	/** Length, in km. */
	public double mLength;
	/** The points of the route, in order. */
	public ArrayList<GeoPoint> mRouteHigh;

	public Road() {
		mStatus = STATUS_INVALID;
		mRouteHigh = new ArrayList<GeoPoint>();
	}

	private Road(Parcel in) {
		mStatus = in.readInt();
		mDuration = in.readDouble();
		mLength = in.readDouble();
		int size = in.readInt();
		mRouteHigh = new ArrayList<GeoPoint>(size);
		for (int i = 0; i < size; i++) {
			mRouteHigh.add(new GeoPoint(in.readDouble(), in.readDouble(), in.readDouble()));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mStatus);
		out.writeDouble(mDuration);
		out.writeDouble(mLength);
		out.writeInt(mRouteHigh.size());
		for (GeoPoint point : mRouteHigh) {
			out.writeDouble(point.getLatitude());
			out.writeDouble(point.getLongitude());
			out.writeDouble(point.getAltitude());
		}
	}

	public static final Parcelable.Creator<Road> CREATOR = new Parcelable.Creator<Road>() {

		@Override
		public Road createFromParcel(Parcel in) {
			return new Road(in);
		}

		@Override
		public Road[] newArray(int size) {
			return new Road[size];
		}
	};
}
