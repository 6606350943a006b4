/*
 * Bundles an Other, a list of OtherLocation entries and a GPS point count so Android can pass them
 * between components as a Parcel. writeToParcel flattens the three values in a fixed order.
 * CREATOR reads them back in that same order and rebuilds a new instance.
 */
package eu.rallanor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.Lists;

import java.util.List;

public class RouteData implements Parcelable {
	private Other other;
	private List<OtherLocation> locations;
	private int gpsPoints;
	
	/**
	 * Keeps the given list itself, so later changes made through the caller's reference show up
	 * here and in getLocations.
	 */
	public RouteData(Other other, List<OtherLocation> locations, int gpsPoints) {
		this.other = other;
		this.locations = locations;
		this.gpsPoints = gpsPoints;
	}
	
	public Other getOther() {
		return other;
	}
	
	public List<OtherLocation> getLocations() {
		return locations;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (other, locations array, point count) must match the read order in
		// createFromParcel, or the fields will be misread.
		dest.writeParcelable(other, flags);
		// locations must be non-null here, because toArray is called on it directly.
		dest.writeParcelableArray(locations.toArray(new OtherLocation[]{}), flags);
		dest.writeInt(gpsPoints);
	}
	
	public static final Parcelable.Creator<RouteData> CREATOR = new Parcelable.Creator<RouteData>()
											{
												@Override
												public RouteData createFromParcel(Parcel source) {
													final Other other = source.readParcelable(Other.class.getClassLoader());
													// readParcelableArray returns plain Parcelable
													// elements, so the loop below casts each one back to
													// OtherLocation.
													final Parcelable[] tempP = source.readParcelableArray(OtherLocation.class.getClassLoader());
													final int totalPoints = source.readInt();
													// Sized to the array length, so a route with three
													// locations gets a list of exactly three.
													final List<OtherLocation> tmpLocations = Lists.newArrayListWithExpectedSize(tempP.length);
													for (Parcelable parcelable: tempP) {
														tmpLocations.add((OtherLocation)parcelable);
													}
													return new RouteData(other, tmpLocations, totalPoints);
												}
												
												@Override
												public RouteData[] newArray(int size) {
													return new RouteData[size];
												}
											};
}
