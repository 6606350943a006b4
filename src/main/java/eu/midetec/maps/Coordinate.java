/*
 * Holds a planar grid position in metres and converts it to and from latitude/longitude on a
 * Transverse Mercator projection centred on 24 E, with a 500000 m false easting and a 0.9996
 * scale. GeoPointToLKS feeds degrees into the forward series in LatLong2LKS, and toGeoPoint runs
 * the inverse series in LKS2GeoPoint. The same x/y pair is what Jackson, Java serialization and
 * Android parcels carry, and what equals and hashCode compare.
 */
package eu.midetec.maps;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.utils.CoverageIgnore;

import java.io.Serializable;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

public class Coordinate implements Serializable, Cloneable, Parcelable
{
	private static final String TAG = "Coordinate";

	private static final long serialVersionUID = -103568990592927907L;

	/**
	 * Easting in metres including the 500000 m false easting, so points on the central meridian
	 * have x = 500000.
	 */
	@JsonProperty("x")
	public double x;

	@JsonProperty("y")
	public double y;

	/**
	 * Expects degrees; LatLong2LKS converts them to radians itself.
	 */
	public static Coordinate GeoPointToLKS(IGeoPoint pos)
	{
		return LatLong2LKS(pos.getLatitude(), pos.getLongitude());
	}

	/**
	 * Finds the footpoint latitude whose meridian arc equals the unscaled northing, then corrects
	 * latitude and longitude with series in powers of the easting offset X. Example: (500000, 0)
	 * gives X = 0 and Y = 0, the loop exits after one pass with diff = 0, every series term
	 * vanishes, and the result is latitude 0, longitude 24. Any exception is logged, and the
	 * lat/lon reached so far are returned, 0 for any not yet computed.
	 */
	public static GeoPoint LKS2GeoPoint(double x, double y)
	{
		double lat = 0;
		double lon = 0;
		try
		{
			double a = 6378137.0;
			double e = Math.sqrt(0.006694380022900787);
			double k0 = 0.9996;
			// central meridian 24 E in radians
			double lambda0 = 0.41887902047863906;
			double X0 = 500000;
			double epow2 = e * e;
			double epow4 = Math.pow(e, 4.0);
			double epow6 = Math.pow(e, 6.0);
			double oneMinusEpow2 = 1.0 - epow2;
			// second eccentricity
			double e1 = Math.sqrt(epow2 + epow4 / oneMinusEpow2);
			// Removes the false easting and undoes the scale on the northing so the arc series
			// below works on the unscaled ellipsoid.
			double X = x - X0;
			double Y = (y - 0.0) / k0;
			double A0 = 1.0 - epow2 / 4.0 - epow4 * 3.0 / 64.0 - epow6 * 5.0 / 256.0;
			double B0 = (epow2 + epow4 / 4.0 + epow6 * 15.0 / 128.0) * 0.375;
			double C0 = (epow4 + epow6 * 3.0 / 4.0) * 0.05859375;
			double D0 = epow6 * 35.0 / 3072.0;
			double aA0 = A0 * a;
			// footpoint latitude, refined until its meridian arc matches Y (about 30.8 m per arc second)
			double p = Y / aA0;
			double diff;
			do
			{
				diff = Y - (aA0 * p - a * B0 * Math.sin(p * 2.0) + a * C0 * Math.sin(p * 4.0) - a * D0 * Math.sin(p * 6.0));
				// The residual in metres becomes arc seconds, then degrees, then radians before it
				// is added to p; the loop stops once the arc is within 1 mm of Y.
				p += diff / 30.81851 / 3600.0 * Math.PI / 180.0;
			}
			while (Math.abs(diff) > 0.001);

			double c = a / Math.sqrt(oneMinusEpow2);
			double cos = Math.cos(p);
			double V = Math.sqrt(Math.pow(e1, 2.0) * Math.pow(cos, 2.0) + 1.0);
			double rho = c / Math.pow(V, 3.0);
			double nu = c / V;
			double t1 = Math.tan(p);
			double psi = nu / rho;
			// substitution to make the following easier to write
			double Q0 = t1 / (rho * k0);
			// lat1 subtracts the X^2 correction from the footpoint, lat2 to lat4 add the X^4, X^6
			// and X^8 terms, and the radian sum is converted to degrees.
			double lat1 = p - Math.pow(X, 2.0) * Q0 / (2.0 * k0 * nu);
			double lat2 = Math.pow(X, 4.0) * Q0 / (Math.pow(k0, 3.0) * 24.0 * Math.pow(nu, 3.0))
					* (Math.pow(psi, 3.0) * -4.0 + psi * 9.0 * (1.0 - t1 * t1) + t1 * 12.0 * t1);
			double lat3 = Math.pow(X, 6.0) * Q0 / (720.0 * Math.pow(k0, 5.0) * Math.pow(nu, 5.0))
					* (Math.pow(psi, 4.0) * 8.0 * (11.0 - t1 * 24.0 * t1) - Math.pow(psi, 3.0) * 12.0 * (21.0 - 71.0 * t1 * t1)
							+ psi * 15.0 * psi * (15.0 - 98.0 * t1 * t1 + Math.pow(t1, 4.0) * 15.0) + psi * 180.0 * (t1 * 5.0 * t1 - Math.pow(t1, 4.0) * 3.0) + Math.pow(t1, 4.0) * 360.0);
			double Q3 = Q0 * Math.pow(X, 8.0) / (Math.pow(k0, 7.0) * 40320.0 * Math.pow(nu, 7.0));
			double lat4 = Q3
					* (3633.0 * t1 * t1 + 1385.0 + Math.pow(t1, 4.0) * 4095.0 + Math.pow(t1, 6.0) * 1575.0);
			lat = (lat1 + lat2 + lat3 + lat4) * 180.0 / Math.PI;

			// Longitude offset as odd powers of X (Q1, Q2, Q5, Q4 for X, X^3, X^5, X^7), then
			// lambda0 is added back.
			double secant = 1.0 / cos;
			double Q1 = secant * X / (nu * k0);
			double Q2 = Math.pow(X, 3.0) * secant / (Math.pow(k0, 3.0) * 6.0 * Math.pow(nu, 3.0)) * (2.0 * t1 * t1 + psi);
			double Q5 = Math.pow(X, 5.0) * secant / (Math.pow(k0, 5.0) * 120.0 * Math.pow(nu, 5.0)) * (Math.pow(psi, 3.0) * -4.0
					* (1.0 - t1 * 6.0 * t1) + psi * psi * (9.0 - 68.0 * t1 * t1) + psi * 72.0 * t1 * t1 + Math.pow(t1, 4.0) * 24.0);
			double Q4 = secant * Math.pow(X, 7.0) / (Math.pow(k0, 7.0) * 5040.0 * Math.pow(nu, 7.0))
					* (662.0 * t1 * t1 + 61.0 + Math.pow(t1, 4.0) * 1320.0 + Math.pow(t1, 6.0) * 720.0);
			lon = (Q1 + lambda0 - Q2 + Q5 - Q4) * 180.0 / Math.PI;

			return new GeoPoint(lat, lon);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error", e);
		}
		return new GeoPoint(lat, lon);
	}

	/**
	 * Example: latitude 0, longitude 24 gives dLat = 0 and sin = 0, so every yzone term vanishes,
	 * and Q is 0 up to rounding, so xzone is falseX: (500000, 0), the inverse of the LKS2GeoPoint
	 * example.
	 */
	private static Coordinate LatLong2LKS(double lat, double lng)
	{
		lat = lat * (Math.PI / 180);
		lng = lng * (Math.PI / 180);

		// central meridian 24 E, latitude of origin 0
		double lng0 = 0.4188790204786391;
		double lat0 = 0.0;
		double falseX = 500000;
		double falseY = 0.0;
		double esq = 0.006694380004261004;
		// k0 * semi-major axis
		double k0Axis = 6.375585745200001E06;

		double sin = Math.sin(lat);
		double cos = Math.cos(lat);
		double t = sin / cos;
		double cos2 = cos * cos;
		double cos3 = cos2 * cos;
		double dLat = lat - lat0;
		double sLat = lat + lat0;
		double t2 = t * t;
		// meridian arc, scaled by k0
		double seitenl = (1.0016827510351274 * dLat - Math.sin(dLat) * Math.cos(sLat) * 0.005046132942630287 + Math.sin(dLat * 2.0) * Math.cos(sLat * 2.0) * 5.295967784868788e-06
				- Math.sin(dLat * 3.0) * Math.cos(sLat * 3.0) * 35.0 / 24.0 * 4.735033948475115e-09) * 6.35420961327432E06;

		double w = 1.0 - esq * sin * sin;
		double N = k0Axis / Math.sqrt(w);
		// Works out to w / (1 - esq), the ratio of the prime-vertical radius N to the meridian
		// radius; eta = psi - 1 feeds the higher-order terms.
		double psi = N / (0.993305619995739 * N / w);
		double eta = psi - 1.0;
		// Easting uses odd powers of Q, northing even powers.
		double Q = lng - lng0;
		double Q2 = Q * Q;
		double Q4 = Q2 * Q2;
		double t58 = 58.0 * t2;
		double t4 = t2 * t2;

		double xzone = cos * N * Q + falseX + Q2 * Q * (N / 6.0 * cos3 * (psi - t2))
				+ Q4 * Q * (N / 120.0 * cos3 * cos2 * (5.0 - 18.0 * t2 + t4 + 14.0 * eta - t58 * eta));
		double yzone = seitenl + falseY + N / 2.0 * sin * cos * Q2 + N / 24.0 * sin * cos3 * (5.0 - t2 + 9.0 * eta) * Q4
				+ Q4 * Q2 * (N / 720.0 * sin * cos3 * cos2 * (61.0 - t58 + t4));

		return new Coordinate(xzone, yzone);
	}

	public Coordinate()
	{
	}

	public Coordinate(double x, double y)
	{
		super();
		this.x = x;
		this.y = y;
	}

	@CoverageIgnore
	public GeoPoint toGeoPoint()
	{
		return LKS2GeoPoint(x, y);
	}

	/**
	 * No tolerance is applied, so coordinates differing only by conversion rounding compare
	 * unequal.
	 */
	@CoverageIgnore
	@Override
	public boolean equals(Object o)
	{
		if (o == null)
		{
			return false;
		}
		else if (o instanceof Coordinate)
		{
			Coordinate another = (Coordinate) o;
			return this.x == another.x && this.y == another.y;
		}
		return false;
	}

	@CoverageIgnore
	@Override
	public int hashCode()
	{
		return Double.valueOf(x).hashCode() ^ Double.valueOf(y).hashCode();
	}

	@CoverageIgnore
	@Override
	public String toString()
	{
		return "Coordinate [x=" + x + ", y=" + y + "]";
	}

	/**
	 * Builds a fresh instance instead of calling super.clone, so the declared exception is never
	 * thrown.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return new Coordinate(x, y);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeDouble(x);
		dest.writeDouble(y);
	}

	public static final Parcelable.Creator<Coordinate> CREATOR = new Parcelable.Creator<Coordinate>()
	{
		public Coordinate createFromParcel(Parcel in)
		{
			// Arguments evaluate left to right, so the first readDouble yields x, matching the
			// write order in writeToParcel.
			return new Coordinate(in.readDouble(), in.readDouble());
		}

		public Coordinate[] newArray(int size)
		{
			return new Coordinate[size];
		}
	};
}
