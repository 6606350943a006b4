/*
 * Packs Android locations into a binary tracking format and sends them to a tracking server.
 * encodeLocation turns one location into a 20-byte little-endian record, getEncodedMessage wraps a
 * list of records in a header and a trailing control byte, and sendData delivers the result over a
 * Connection from getConnection. The distance field depends on the static previous location, so
 * the order of encodeLocation calls matters.
 */
package eu.rallanor.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.common.base.Preconditions;

import eu.rallanor.data.MapPostSettings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.utils.Connection;
import eu.rallanor.utils.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.TimeZone;

public final class LocationUtils {

	private LocationUtils() {
	}

	private final static byte MESSAGE_TYPE = 5;
	private final static byte one = 70;
	private final static byte two = 66;
	/**
	 * Holds the last location passed to encodeLocation and is shared by all callers. It is
	 * replaced on every call and never cleared.
	 */
	private static Location s_previousLocation;
	private static final String FUSED_PROVIDER = "fused";

	/**
	 * Shifts a UTC epoch time by the zone's offset at that instant, daylight saving included, so
	 * in a zone at UTC+2 it adds 7,200,000 ms.
	 */
	private static long UTCToLocalTime(long milliseconds, UserTimeZone timeZone) {

		TimeZone tz = timeZone.getTimeZoneObject();
		return milliseconds + tz.getOffset(milliseconds);
	}

	public static byte[] encodeLocation(Location location, byte messageType, UserTimeZone timeZone) {
		Preconditions.checkNotNull(location);
		// Going through the decimal string and BigDecimal avoids binary rounding when scaling by
		// 10^7, so 48.1234567 becomes exactly 481234567, and toBigInteger drops any further
		// digits. A scaled value of 180 degrees (1,800,000,000) still fits in an int.
		BigDecimal latitude = new BigDecimal(String.valueOf(location.getLatitude())).multiply(new BigDecimal("10000000"));
		BigDecimal longitudine = new BigDecimal(String.valueOf(location.getLongitude())).multiply(new BigDecimal(
				"10000000"));

		int dataLatitude = latitude.toBigInteger().intValue();
		int dataLongitudine = longitudine.toBigInteger().intValue();
		int dataTimestamp = (int) (UTCToLocalTime(location.getTime(), timeZone) / 1000);
		// Speed is converted from metres per second to km/h and truncated, so 10 m/s gives 36.
		// Providers other than GPS or fused get -1.
		short dataSpeed = isGpsOrFused(location.getProvider()) ? (short) (location.getSpeed() * 3.6) : -1;
		int satellites = (location.getExtras() != null && location.getExtras().containsKey("satellites")) ? location
				.getExtras().getInt("satellites") : 0;
		int dataDistance = (s_previousLocation != null) ? (int) location.distanceTo(s_previousLocation) : 0;
		s_previousLocation = location;

		byte[] dataLatitudeByte = ByteBuffer.allocate(Integer.SIZE / 8).putInt(dataLatitude).array();
		byte[] dataLongitudeByte = ByteBuffer.allocate(Integer.SIZE / 8).putInt(dataLongitudine).array();
		byte[] dataTimestampByte = ByteBuffer.allocate(Integer.SIZE / 8).putInt(dataTimestamp).array();
		byte[] dataDistanceByte = ByteBuffer.allocate(Integer.SIZE / 8).putInt(dataDistance).array();
		byte[] dataSpeedByte = ByteBuffer.allocate(Short.SIZE / 8).putShort(dataSpeed).array();
		byte[] messageTypeByte = ByteBuffer.allocate(1).put(messageType).array();
		byte[] satelliteCountByte = ByteBuffer.allocate(1).put((byte) satellites).array();

		// ByteBuffer writes big-endian, so each 4-byte field is reversed in place to give
		// little-endian bytes. One loop covers all four because the arrays have the same length.
		for (int i = 0, j = dataLatitudeByte.length - 1; i < j; i++, j--) {
			byte swap = dataLatitudeByte[i];
			dataLatitudeByte[i] = dataLatitudeByte[j];
			dataLatitudeByte[j] = swap;

			swap = dataLongitudeByte[i];
			dataLongitudeByte[i] = dataLongitudeByte[j];
			dataLongitudeByte[j] = swap;

			swap = dataTimestampByte[i];
			dataTimestampByte[i] = dataTimestampByte[j];
			dataTimestampByte[j] = swap;

			swap = dataDistanceByte[i];
			dataDistanceByte[i] = dataDistanceByte[j];
			dataDistanceByte[j] = swap;
		}

		for (int i = 0, j = dataSpeedByte.length - 1; i < j; i++, j--) {
			byte swap = dataSpeedByte[i];
			dataSpeedByte[i] = dataSpeedByte[j];
			dataSpeedByte[j] = swap;
		}

		// The record holds latitude, longitude, timestamp, speed, distance, message type and
		// satellite count in that order: 4+4+4+2+4+1+1 = 20 bytes.
		ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE / 8 * 4 + Short.SIZE / 8 + 1 + 1);
		return buf.put(dataLatitudeByte).put(dataLongitudeByte).put(dataTimestampByte).put(dataSpeedByte)
				.put(dataDistanceByte).put(messageTypeByte).put(satelliteCountByte).array();
	}

	public static boolean isGpsOrFused(String locationProvider) {
		return LocationManager.GPS_PROVIDER.equals(locationProvider) || FUSED_PROVIDER.equals(locationProvider);
	}

	public static byte[] getEncodedMessage(List<byte[]> points, String userIMEI) {
		int count = points.size();
		// The buffer has room for 20 bytes per encodeLocation record plus 12 bytes for the two
		// marker bytes, the IMEI bytes, the type, the count and the control byte. The count is
		// stored in one byte, so only its low 8 bits are kept.
		ByteBuffer buf = ByteBuffer.allocate(count * 20 + 11 + 1);
		buf.put(one).put(two).put(Utils.getUserIMEI(userIMEI)).put(MESSAGE_TYPE).put((byte) count);
		for (byte[] point : points) {
			buf.put(point);
		}

		buf.put(Utils.twosCompliment(buf.array())); // add control byte to end
		return buf.array();

	}

	public static Connection getConnection(MapPostSettings settings) {
		return new Connection(settings.getTrackingServer(), settings.getTrackingServerPort());
	}

	public static int sendData(Connection connection, byte[] data) throws IOException {
		byte[] answer = connection.sendBytes(data);
		// Returns the first reply byte as an unsigned value from 0 to 255. An empty reply makes
		// answer[0] throw.
		return answer[0] & 0xff;
	}

}
