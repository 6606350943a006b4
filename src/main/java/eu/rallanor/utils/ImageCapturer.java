/*
 * Launches a camera app to save a photo into a file shared through a FileProvider URI. get builds
 * a capturer for an Activity or a Fragment, paired with a ResultStarter that starts the intent
 * from that component. capture either creates a new file in the public Pictures directory and
 * returns its path, or reuses a path the caller kept. Either way the caller can read the picture
 * back when the result with its request code arrives.
 */
package eu.rallanor.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.common.base.Strings;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

@SuppressWarnings("deprecation")
public class ImageCapturer {

	private static final String TAG = "ImageCapturer";

	private ImageCapturer(Context context, ResultStarter starter) {
		mContext = context;
		mStarter = starter;
	}

	private static final String DATE_FORMAT = "YYYYMMDD_hhmmss";

	/**
	 * Returns an empty string and starts nothing when the file could not be created. Otherwise the
	 * returned absolute path is the file the camera is asked to write.
	 */
	public String capture(int requestCode) {
		File file = prepareFile();
		if (file == null) {
			return "";
		}
		Uri uri = getUri(file);
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		grantReadWriteUriPermissions(takePictureIntent, uri);
		mStarter.startForResult(takePictureIntent, requestCode);
		return file.getAbsolutePath();
	}

	/**
	 * A null or empty path is ignored, and no intent is started.
	 */
	public void capture(int requestCode, String photoPath) {
		if (!Strings.isNullOrEmpty(photoPath)) {
			Uri uri = getUri(new File(photoPath));
			Intent takePictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			grantReadWriteUriPermissions(takePictureIntent, uri);
			mStarter.startForResult(takePictureIntent, requestCode);
		}
	}

	private static File prepareFile() {
		String timeStamp = DateTime.now(TimeZone.getDefault()).format(
				DATE_FORMAT);
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		File image = null;
		try {
			// createTempFile puts a generated number between the JPEG_<timestamp>_ prefix and the
			// .jpg suffix, so two captures in the same second still get distinct files.
			image = File.createTempFile(imageFileName, ".jpg", storageDir);
		} catch (IOException e) {
			Log.e(TAG, "Error", e);
		}
		return image;
	}

	private Uri getUri(File file) {
		return FileProvider.getUriForFile(mContext,
				"eu.rallanor.file.provider", file);
	}

	private void grantReadWriteUriPermissions(Intent takePictureIntent,
			Uri uri) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			ClipData clip = ClipData.newRawUri("", uri);
			takePictureIntent.setClipData(clip);
			takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}

	private ResultStarter mStarter;
	private Context mContext;

	public static ImageCapturer get(Activity activity) {
		return new ImageCapturer(activity,
				new ActivityResultStarter(activity));
	}

	public static ImageCapturer get(Fragment fragment) {
		return new ImageCapturer(fragment.getContext(),
				new FragmentResultStarter(fragment));
	}

}
