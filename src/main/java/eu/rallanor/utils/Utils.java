/*
 * Static helpers shared across the app: density and byte conversions, a salted hash and checksum,
 * GeoJSON-to-osmdroid geometry and bounding boxes, keyboard and view setup, notifications, locale
 * and activity recreation, blocking network fetches for an update package and NTP time, and
 * image-to-base64 encoding. Most methods are stateless and independent of one another. The
 * exceptions are sObject, which both createObjectAt overloads overwrite on every call, and the
 * user-agent builders, which read the version name from the VersionUtils_ singleton. Every GeoJSON
 * shape is flattened into one private min/max scan, so all bounding boxes are built the same way.
 */
package eu.rallanor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.SntpClient;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;

import eu.rallanor.Config;
import eu.rallanor.R;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.objects.data.PointMapObject;
import eu.rallanor.task.ObjectAttributeViewActivity_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.geojson.GeoJsonObject;
import org.geojson.LineString;
import org.geojson.LngLatAlt;
import org.geojson.MultiLineString;
import org.geojson.MultiPoint;
import org.geojson.MultiPolygon;
import org.geojson.Point;
import org.geojson.Polygon;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * This class contains common utility methods used throughout the code.
 *
 */
public abstract class Utils {

	/**
	 * Channel ID shared by createNotificationChannel and downloadNotification. On API 26 and
	 * later, createNotificationChannel must have run before downloadNotification, or the posted
	 * notification is not shown.
	 */
	public static final String GENERAL_CHANNEL_ID = "general";
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * Wrapped around the version name in getUserAgent, giving prefix + name + " (Android)".
	 */
	private static final String USER_AGENT_PREFIX = "Mappost/";
	private static final String USER_AGENT_SUFFIX = " (Android)";

	/**
	 * SALT1 is placed before the input and SALT2 after it in md5. Changing either one changes
	 * every hash md5 produces.
	 */
	private static final String SALT1 = "SALT1_PLACEHOLDER";
	private static final String SALT2 = "SALT2_PLACEHOLDER";

	/**
	 * Converts DPI to Pixels.
	 *
	 * @param dp
	 * @param context
	 * @return
	 */
	public static int convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Scales by densityDpi / 160, the baseline density. For example, 10 dp at 480 dpi gives 10
		// * 3 = 30 px. The int cast truncates, so 1.5 px becomes 1.
		int px = (int) (dp * (metrics.densityDpi / 160f));
		return px;
	}


	/**
	 * Download the latest build and start its installer.
	 * @param context
	 * @param fileLoader
	 * @param okHttpClient
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws IOException
	 */
	public static void updateNewVersion(Context context, FileLoader fileLoader, OkHttpClient okHttpClient) throws InterruptedException, ExecutionException, IOException {
		// Passes dev_version false, so the release package is fetched.
		updateNewVersion(context, fileLoader, okHttpClient, false);
	}

	/**
	 * Download the latest (or development) build and start its installer.
	 * @param context
	 * @param fileLoader
	 * @param okHttpClient
	 * @param dev_version
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws IOException
	 */
	public static void updateNewVersion(Context context, FileLoader fileLoader, OkHttpClient okHttpClient, boolean dev_version) throws InterruptedException, ExecutionException, IOException {

		// The file name in the loader's download directory depends on dev_version. Any earlier
		// file is deleted first, so a request that fails below leaves no older package behind.
		File downloadPath = new File(fileLoader.getDownloadPath(),
				File.separator + (dev_version ? "dev.apk" : "Mappost.apk"));

		if(downloadPath.exists() && downloadPath.isFile()) {
			downloadPath.delete();
		}

		String url = dev_version ? "https://updates.example/dev.apk" :
				"https://updates.example/app.apk";

		Request.Builder buildReq = new Request.Builder().url(url);

		// execute() blocks the calling thread until the response arrives. A non-2xx status is
		// turned into an IOException carrying the message and the code.
		Response response = okHttpClient.newCall(buildReq.build()).execute();
		if(!response.isSuccessful()) {
			throw new IOException(response.message() + " : " + response.code());
		}

		// Closer closes both registered streams in reverse order in finally. rethrow passes
		// IOException and unchecked throwables through unchanged and wraps anything else in a
		// RuntimeException.
		Closer closer = Closer.create();
		try {
			ByteStreams.copy(
					closer.register(response.body().byteStream()),
					closer.register(new FileOutputStream(downloadPath)));
		} catch (Throwable e) {
			throw closer.rethrow(e);
		} finally {
			closer.close();
		}

		// The installer is launched only if the file was written. The Uri points straight at the
		// file path and carries the package-archive MIME type.
		if(downloadPath.isFile()) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(downloadPath), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	/**
	 * Install touch listeners that hide the keyboard.
	 * @param view
	 * @param activity
	 */
	public static void setupUI(View view, final Activity activity) {

		// Set up touch listener for non-text box views to hide keyboard.
		if(!(view instanceof EditText) && !(view instanceof Button) && !(view instanceof ImageButton)) {

			// Returning false leaves the touch unconsumed, so the view still handles it normally
			// after the keyboard is hidden. EditText, Button and ImageButton are skipped so that
			// tapping them does not dismiss the keyboard.
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(activity);
					return false;
				}
			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {
			// Recurses depth-first over every descendant. A ViewGroup is not excluded above, so
			// the container itself also gets the listener. Views added after this call get no
			// listener.
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				View innerView = ((ViewGroup)view).getChildAt(i);
				setupUI(innerView, activity);
			}
		}
	}

	/**
	 * Hide the on screen keyboard.
	 * @param activity
	 */
	public static void hideSoftKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager)
					activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// The window token of the focused view is required, so nothing happens when no view
			// has focus. A NullPointerException, for example from a missing service, is logged and
			// swallowed.
			if(activity.getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			}
		} catch(NullPointerException e) {
			Log.e(TAG, "Error", e);
		}
	}

	/**
	 * Create General notification channel
	 * @param context
	 */
	public static void createNotificationChannel(Context context) {

		//check if version >= Oreo
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			String name = context.getString(R.string.general_channel_name);
			String description = context.getString(R.string.general_channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Calling this more than once is harmless, because registering an existing channel ID
			// keeps that channel's behavior settings.
			NotificationChannel channel = new NotificationChannel(GENERAL_CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}

	}

	/**
	 * Display download notification.
	 * @param context
	 * @param file
	 * @param resId
	 */
	public static void downloadNotification(Context context, String file,
			int resId) {

		long when = System.currentTimeMillis();

		final NotificationManager mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// CLEAR_TOP together with SINGLE_TOP reuses an existing TabLayoutActivity_ instance in the
		// stack instead of stacking a new one. Request code 0 with flags 0 means every call shares
		// the same PendingIntent.
		Intent i = new Intent(context, TabLayoutActivity_.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 0, i, 0);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, GENERAL_CHANNEL_ID)
				.setContentInfo(file)
				.setSmallIcon(resId)
				.setWhen(when).setContentIntent(contentIntent).setAutoCancel(true);

		// The notification ID is fixed at 1, so each call replaces the previous download
		// notification instead of adding another.
		mgr.notify(1, notification.build());
	}

	/**
	 * Hash a salted string with the md5 algorithm.
	 * @param str
	 * @return
	 */
	public static final String md5(final String str) {
		// getBytes uses the platform default charset, so the same string can hash differently if
		// that charset differs.
		String s = SALT1 + str + SALT2;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(s.getBytes());
			byte[] digest = md5.digest();
			int len = digest.length;
			// Capacity is twice the digest length because each byte becomes two hex digits, high
			// nibble first. For example, byte 0xFF (-1) gives (0xF0 >> 4) = 15 and 0x0F = 15,
			// which is "ff". The result is 32 lowercase hex characters.
			StringBuilder hexString = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				hexString.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
				hexString.append(Character.forDigit(digest[i] & 0x0f, 16));
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Error", e);
			return "";
		}
	}

	/**
	 * Return a byte array from a phone IMEI.
	 * @param imei
	 * @return
	 */
	public static byte[] getUserIMEI(String imei) {
		// The result is always 7 bytes. It stays zeroed for null or empty input, and for input
		// that fails to parse, which is only logged.
		byte[] ret = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		if (!Strings.isNullOrEmpty(imei)) {
			try {
				long l = Long.parseLong(imei);
				// The addition is done in double and narrowed back to long by the compound
				// assignment.
				l += 1E14;

				// The value is written big-endian into 8 bytes, and the most significant byte is
				// dropped. For example, 0x0102030405060708 yields 02 03 04 05 06 07 08. The
				// dropped byte holds data only for values of 2^56 or more.
				byte[] a = ByteBuffer.allocate(8).putLong(l).array();
				for (int i = 1, max = a.length; i < max; i++) {
					ret[i - 1] = a[i];
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Error", e);
			}
		}

		return ret;
	}

	/**
	 * Changer byte array to a hex string.
	 * @param byteArray
	 * @return
	 */
	public static String byteArrayToHex(byte[] byteArray) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, max = byteArray.length; i < max; i++) {
			// Masking to 0..255 makes negative bytes print as two digits: (byte) -1 gives "ff" and
			// 10 gives "0a". An empty array gives an empty string.
			sb.append(String.format("%02x", byteArray[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Compute the two's complement of the byte sum of an array.
	 * @param data
	 * @return
	 */
	public static byte twosCompliment(byte[] data) {
		// The sum accumulates in a byte, so it wraps modulo 256. Inverting and adding one negates
		// it, so the sum of the data plus the result is 0 mod 256. For example, {0x01, 0x02} sums
		// to 3, then 3 ^ 0xFF = 0xFC, and 0xFC + 1 = 0xFD. An empty array returns 0.
		byte sum = 0x00;
		if (data.length > 0) {
			sum += data[0];
			for (int i = 1, max = data.length; i < max; i++) {
				sum += data[i];
			}
			sum = (byte) ((sum ^ 0xFF) + 1);
		}
		return sum;
	}


	/**
	 * Get a long value from bytes in big endian order.
	 * @param b
	 * @param offset
	 * @return
	 */
	public static long getLong(byte[] b, int offset) {
		// Reads 8 bytes big-endian starting at offset, so offset + 7 must be inside the array. The
		// upper four bytes are cast to long before shifting. For example, bytes 0,0,0,0,0,0,1,0
		// give 256.
		return ((long) (b[offset + 0] & 0xff) << 56) | ((long) (b[offset + 1] & 0xff) << 48)
				| ((long) (b[offset + 2] & 0xff) << 40) | ((long) (b[offset + 3] & 0xff) << 32)
				| ((long) (b[offset + 4] & 0xff) << 24) | ((b[offset + 5] & 0xff) << 16)
				| ((b[offset + 6] & 0xff) << 8) | ((b[offset + 7] & 0xff));
	}

	/**
	 * Convet an IGeoPoint to a Location.
	 * @param point
	 * @return
	 */
	public static Location convert(IGeoPoint point) {
		// Only latitude and longitude are copied. No altitude is carried over.
		Location location = new Location("");
		location.setLatitude(point.getLatitude());
		location.setLongitude(point.getLongitude());
		return location;
	}

	/**
	 * Convert a GeoPoint to a LatLngAlt.
	 * @param point
	 * @return
	 */
	public static LngLatAlt toLLA(GeoPoint point) {
		// LngLatAlt takes longitude first, the reverse of GeoPoint's (lat, lon) order. Altitude is
		// not set.
		return new LngLatAlt(point.getLongitude(), point.getLatitude());
	}

	/**
	 * Converts a location to a geopoint.
	 * @param location
	 * @return
	 */
	public static org.osmdroid.util.GeoPoint convert(Location location) {
		return new org.osmdroid.util.GeoPoint(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Holds the most recent object from createObjectAt. Every call overwrites it, and the field is
	 * shared across all callers.
	 */
	private static PointMapObject sObject;

	/**
	 * Add an object to the specified group at the specified location.
	 * @param context
	 * @param location
	 * @param group
	 * @return
	 */
	public static PointMapObject createObjectAt(final Context context, GeoPoint location,
			ObjectGroup group) {

		// The group is set after the overload below has already cached the object and started the
		// activity.
		sObject = createObjectAt(context, location);
		sObject.setGroup(group);

		return sObject;
	}

	/**
	 * Add an object at the specified location.
	 * @param context
	 * @param location
	 * @return
	 */
	public static PointMapObject createObjectAt(final Context context, GeoPoint location) {

		sObject = new PointMapObject();
		sObject.setPoint(location);

		// The object goes into the ObjectCache singleton under a fixed key before the attribute
		// activity is started.
		ObjectCache.getInstance().putObject("KEY_EDIT_OBJECT", sObject);

		// Starts the activity for result with request code 1 and taskId 1311. This method returns
		// the new object at once, without waiting for that result.
		ObjectAttributeViewActivity_.intent(context).taskId(1311L).
		objectView(true).startForResult(1);

		return sObject;
	}

	/**
	 * Dispatch a route request to google maps.
	 * @param context
	 * @param from
	 * @param to
	 */
	public static void routeWithGoogleMaps(Context context, IGeoPoint from, IGeoPoint to) {
		// If any argument is null, nothing happens and nothing is logged as an error.
		if(context != null && from != null && to != null) {
			Log.v(TAG, "Routing with Google: " + from + " - " + to);

			// Locale.US forces '.' as the decimal separator, so the coordinates in the query stay
			// parseable whatever the device locale. %f prints six decimal places.
			final Uri uri = Uri.parse(String.format(Locale.US,
					"http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f&mode=driving",
					from.getLatitude(), from.getLongitude(),
					to.getLatitude(), to.getLongitude()));
			final Intent directions = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(directions);
		}
	}

	/**
	 * A method to convert an LngLatAlt to a GeoPoint.
	 */
	public static final Function<LngLatAlt, GeoPoint> TO_POINT = new Function<LngLatAlt, GeoPoint>() {
		// A Guava Function wrapper around toPoint, for use with helpers such as Lists.transform.
		@Override
		public GeoPoint apply(LngLatAlt lla) {
			return toPoint(lla);
		}
	};

	/**
	 * Convert from a LngLatAlt to GeoPoint.
	 * @param lla
	 * @return
	 */
	public static GeoPoint toPoint(LngLatAlt lla) {
		// Swaps back to GeoPoint's (lat, lon) order. Altitude is dropped.
		return new GeoPoint(lla.getLatitude(), lla.getLongitude());
	}

	/**
	 * Get a roughly correct bounding box from a GeoJsonObject.
	 *
	 * @param in
	 * @return
	 */
	public static BoundingBox toBoundingBox(GeoJsonObject in) {
		if(in == null) {
			return null;
		}
		double[] bbox = in.getBbox();
		if(bbox != null) {
			// A GeoJSON bbox is ordered [west, south, east, north], while BoundingBox takes
			// (north, east, south, west), hence indices 3, 2, 1, 0. This expects a four-entry
			// bbox.
			return new BoundingBox(bbox[3], bbox[2], bbox[1], bbox[0]);
		} else {
			// A Point gives a zero-size box at its coordinate. Types not listed, including
			// LineString, fall through to a zero box at 0,0.
			if(in instanceof Point) {
				return getBoundingBox(((Point) in).getCoordinates());
			} else if( in instanceof MultiPoint) {
				return getBoundingBox(((MultiPoint) in).getCoordinates().toArray(new LngLatAlt[0]));
			} else if (in instanceof MultiLineString) {
				// Iterables.concat flattens the nested lists into one point array. MultiPolygon
				// needs two levels: polygons to rings, then rings to points. Polygon rings include
				// holes, which lie inside the exterior ring and so do not change the box.
				return getBoundingBox(Iterables.toArray(
						Iterables.concat(((MultiLineString) in).getCoordinates()), LngLatAlt.class));
			} else if (in instanceof Polygon) {
				return getBoundingBox(Iterables.toArray(
						Iterables.concat(((Polygon) in).getCoordinates()), LngLatAlt.class));
			} else if (in instanceof MultiPolygon) {
				return getBoundingBox(Iterables.toArray(
						Iterables.concat(Iterables.concat(((MultiPolygon) in).getCoordinates())), LngLatAlt.class));
			}
			return new BoundingBox(0, 0, 0, 0);
		}
	}

	/**
	 * Get a roughly correct bounding box from an array of LngLatAlt.
	 *
	 * @param array
	 * @return
	 */
	private static BoundingBox getBoundingBox(LngLatAlt...array) {
		// The minimums start at MAX_VALUE and the maximums at -MAX_VALUE, because Double.MIN_VALUE
		// is the smallest positive number, not the most negative. With an empty array these
		// starting values are returned as an inverted box.
		double minLat = Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		for(LngLatAlt lla : array) {
			double lat = lla.getLatitude();
			double lon = lla.getLongitude();
			maxLat = Math.max(maxLat, lat);
			minLat = Math.min(minLat, lat);
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		// For example, points (lat 1, lon 2) and (lat 3, lon 0) give north 3, east 2, south 1,
		// west 0.
		return new BoundingBox(maxLat, maxLon, minLat, minLon);
	}

	/**
	 * Compute a bounding box from an Iterable<GeoJsonObject>.
	 * This does not yet consider holes within Polygons.
	 * The purpose of this is to speed up a rough hit detection.
	 *
	 * @param objects
	 * @return
	 */
	public static BoundingBox toBoundingBox(Iterable<GeoJsonObject> objects) {
		// Only Point, LineString and Polygon are collected, and other types are ignored. If
		// nothing is collected, the result is the inverted starting box from the varargs scan.
		List<LngLatAlt> ptList = Lists.newArrayList();
		for (GeoJsonObject object : objects) {
			if(object instanceof Point) {
				ptList.add(((Point) object).getCoordinates());
			} else if (object instanceof LineString) {
				ptList.addAll(((LineString) object).getCoordinates());
			} else if (object instanceof Polygon) {
				ptList.addAll(Lists.newArrayList(Iterables.concat(((Polygon) object).getCoordinates())));
			}
		}
		return getBoundingBox(ptList.toArray(new LngLatAlt[0]));
	}

	@SuppressLint("NewApi")
	public static void setBackground(View v, Drawable d) {
		// setBackground exists only from API 16. The SDK check guards the call, which is why the
		// NewApi lint warning is suppressed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(d);
		} else {
			v.setBackground(d);
		}
	}

	/**
	 * Compute a bounding box from an Iterable<GeoPoint>.
	 *
	 * @param objects
	 * @return
	 */
	public static BoundingBox getBoundingBox(Iterable<GeoPoint> objects) {
		// The same min/max scan as the varargs overload, but over osmdroid points. An empty
		// iterable gives the same inverted box.
		double minLat = Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		for(GeoPoint point : objects) {
			double lat = point.getLatitude();
			double lon = point.getLongitude();
			maxLat = Math.max(maxLat, lat);
			minLat = Math.min(minLat, lat);
			minLon = Math.min(minLon, lon);
			maxLon = Math.max(maxLon, lon);
		}
		return new BoundingBox(maxLat, maxLon, minLat, minLon);
	}

	/**
	 * Get the class name for the current top activity.
	 * @param context
	 * @return
	 */
	public static String getTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Requests only the single most recent task. get(0) throws if the list comes back empty.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		return componentInfo.getClassName();
	}

	/**
	 * Force locale changes
	 */
	public static void setLocale(Context context, String lang) {

		Locale myLocale = new Locale(lang);
		// Sets the JVM default and updates this context's Resources. The configuration is copied
		// first so its other fields are kept. Views already inflated keep their old text until the
		// activity is recreated, for example with recreate below.
		Locale.setDefault(myLocale);

		Resources res = context.getResources();
		Configuration conf = new Configuration(res.getConfiguration());
		conf.locale = myLocale;
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	/**
	 * Recreate activity for all versions
	 */
	@SuppressLint("NewApi")
	public static void recreate(Activity a) {
		// Activity.recreate exists only from API 11. Older versions finish the activity and
		// restart it with its own intent, suppressing the transition animations on both sides.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Intent intent = a.getIntent();
			a.overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			a.finish();

			a.overridePendingTransition(0, 0);
			a.startActivity(intent);
		}
		else {
			a.recreate();
		}
	}

	/**
	 * Compute the preferred ListPreference item height, which is not exposed
	 * directly in any Android API.
	 *
	 * @param context
	 *            The context to compute with.
	 * @return pixel height
	 */
	public static float getListPreferredItemHeight(Context context) {
		final TypedValue typedValue = new TypedValue();
		// Get list item preferred height.
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		// Detect Density and convert to pixels.
		TypedValue.coerceToString(typedValue.type, typedValue.data);
		final DisplayMetrics metrics = new DisplayMetrics();
		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// getDimension applies the unit of the resolved value using the default display's metrics.
		// For example, 64dip at density 2.0 gives 128 px.
		return typedValue.getDimension(metrics);
	}

	public static String getRandomString() {
		// Hex of the bit pattern of a random double. For example, 0.5 gives bits
		// 0x3fe0000000000000, which is "3fe0000000000000". Leading zeros are dropped, so the
		// length can vary.
		return Long.toHexString(Double.doubleToLongBits(Math.random()));
	}

	/**
	 * Convert a file/URI to a base64 payload.
	 *
	 * @param context
	 * @param uri
	 * @return
	 * @throws IOException
	 */
	public static String encodeImage(final Context context, final String uri) throws IOException {
		Closer closer = Closer.create();
		InputStream inputStream = null;
		if(uri.startsWith("content://")) {
			// Create an input stream from the URI.
			Uri attachmentSource = Uri.parse(uri);
			ContentResolver contentResolver = context.getContentResolver();
			inputStream = closer.register(contentResolver.openInputStream(attachmentSource));
		} else {
			File file = new File(uri);
			if(file.exists()) {
				inputStream = closer.register(new FileInputStream(file));
			} else {
				return "";
			}
		}

		StringWriter stringWriter = new StringWriter();

		// The data-URI header always declares JPEG, whatever the real content is.
		stringWriter.write("data:image/jpeg;base64,");

		OutputStream base64Stream = null;
		try {
			// The encoder writes into the StringWriter. It must be closed before the writer is
			// read, so that the final partial group and the padding are emitted.
			base64Stream = closer.register(BaseEncoding.base64().encodingStream(stringWriter));

			ByteStreams.copy(inputStream, base64Stream);

			base64Stream.flush();
			base64Stream.close();

			stringWriter.flush();
			return stringWriter.toString();
		} catch (Throwable e) {
			// Closer.rethrow always throws, so the trailing return is reached only on paths that
			// do not return from the try block.
			closer.rethrow(e);
		} finally {
			closer.close();
			stringWriter.close();
		}
		return "";
	}

	/**
	 * Get time from NTP server.
	 *
	 * @return time in msec. since epoch.
	 */
	public static long time() {
		long ret;
		// The local clock is the fallback whenever the SNTP query fails or times out.
		ret = System.currentTimeMillis();
		SntpClient client = new SntpClient();

		// Blocks for up to 30 000 ms waiting for the time server.
		if(client.requestTime(Config.TIME_SERVER, 30000)) {
			// The NTP time is advanced by the monotonic time elapsed since the response. For
			// example, NTP time 1 000 000 with reference 5 000 and elapsedRealtime 7 000 gives 1
			// 002 000.
			long now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
			ret = now;
		}

		return ret;
	}

	/**
	 * Get a drawable by name.
	 * @param context
	 * @param drawableName
	 */
	public static Bitmap getBitmap(Context context, String drawableName) {
		Bitmap bitmap = null;

		if(!Strings.isNullOrEmpty(drawableName)) {
			try {
				Class<?> res = R.drawable.class;
				// Looks up a static int field in R.drawable by the trimmed name. Any failure, such
				// as an unknown name, leaves the bitmap null, which is also the result for null or
				// empty input.
				Field field = res.getField(drawableName.trim());
				int drawableId = field.getInt(null);

				Resources resources = context.getResources();
				bitmap = BitmapFactory.decodeResource(resources, drawableId);
			} catch (Exception e) {
				// Do nothing.
			}
		}

		return bitmap;
	}

	/**
	 * Get the Mappost user agent.
	 *
	 * @param context
	 * @return
	 */
	public static String getUserAgent(Context context) {
		// Uses the VersionUtils_ singleton. If the version name was never resolved, string
		// concatenation puts "null" into the agent.
		return getUserAgent(VersionUtils_.getInstance_(context));
	}

	/**
	 * Get the Mappost user agent.
	 *
	 * @param versionUtils
	 * @return
	 */
	public static String getUserAgent(VersionUtils versionUtils) {
		return USER_AGENT_PREFIX + versionUtils.getName() + USER_AGENT_SUFFIX;
	}
}
