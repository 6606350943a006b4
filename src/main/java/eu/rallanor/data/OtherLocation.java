/*
 * Holds one reported position of another user: date, latitude, longitude, distance and speed, all
 * kept as strings, plus a float bearing. toGeoPoint parses the two coordinates, and TO_GEOPOINT
 * exposes that as a Guava function for transforming collections of locations. writeToParcel writes
 * the five strings and then the bearing, and CREATOR reads them back in the same order.
 */
package eu.rallanor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Function;

import org.osmdroid.util.GeoPoint;

public class OtherLocation implements Parcelable {

	/**
	 * A null input throws NullPointerException.
	 */
	public static final Function<OtherLocation, GeoPoint>	TO_GEOPOINT	= new Function<OtherLocation, GeoPoint>() {

																			@Override
																			public GeoPoint apply(OtherLocation p_eInput) {
																				return p_eInput.toGeoPoint();
																			}
																		};

	public String															date;
	public String															lat;
	public String															lon;
	public String															distance;
	public String															speed;
	/**
	 * Not set by the constructor, so it stays 0 until setBearing is called.
	 */
	public float															bearing;

	public OtherLocation(String date, String lat, String lon, String distance, String speed) {
		this.date = date;
		this.lat = lat;
		this.lon = lon;
		this.distance = distance;
		this.speed = speed;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getBearing() {
		return this.bearing;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p_out, int flags) {
		p_out.writeString(date);
		p_out.writeString(lat);
		p_out.writeString(lon);
		p_out.writeString(distance);
		p_out.writeString(speed);
		p_out.writeFloat(bearing);
	}

	public static final Parcelable.Creator<OtherLocation>	CREATOR	= new Parcelable.Creator<OtherLocation>() {

																		@Override
																		public OtherLocation createFromParcel(
																				Parcel p_in) {

																			final String date = p_in.readString();
																			final String lat = p_in.readString();
																			final String lon = p_in.readString();
																			final String distance = p_in.readString();
																			final String speed = p_in.readString();
																			// The constructor does not take the bearing, so it
																			// is restored with setBearing after the object is
																			// built.
																			final float bearing = p_in.readFloat();

																			OtherLocation location = new OtherLocation(date,
																					lat, lon, distance,
																					speed);
																			location.setBearing(bearing);
																			return location;
																		}

																		@Override
																		public OtherLocation[] newArray(
																				int size) {
																			return new OtherLocation[size];
																		}
																	};

	public GeoPoint toGeoPoint() {
		// Both strings must parse as doubles: null throws NullPointerException and non-numeric
		// text throws NumberFormatException. For example, lat "56.95" and lon "24.1" give latitude
		// 56.95 and longitude 24.1.
		return new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lon));
	}

}
