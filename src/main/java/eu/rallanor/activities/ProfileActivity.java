/*
 * Shows the logged-in user's profile screen: username, a hex track id, the app version, and the
 * name, motto and picture fetched from the server. Methods marked @Background make network calls
 * through MapPostDataLoader and FileLoader, then pass their results to @UiThread methods that
 * update views, save to prefs and show an alert. Name and motto edits go through a text dialog
 * that triggers updateProfileBasic. Picture edits go through a preview dialog built from
 * FileBrowser.selectedFiles, which uploads those files and then sends the profile with the new
 * picture URL. The static FileBrowser.selectedFiles list is shared state, and it is cleared after
 * an upload attempt or a cancel.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.dao.User;
import eu.rallanor.filebrowser.FileBrowser;
import eu.rallanor.json.response.GetUploadIDJsonResponse;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.json.response.UserProfileJsonResponse;
import eu.rallanor.listeners.DismissDialogOnClickListener;
import eu.rallanor.managers.UserManager;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.FileLoader;
import eu.rallanor.utils.FileLoader.FileUploadCallback;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Annotated fields and methods are bound by the ProfileActivity_ subclass, which must be the class
 * that is actually started for injection and threading to happen.
 */
@EActivity(R.layout.profile)
public class ProfileActivity extends Activity implements OnClickListener{
	private static final String TAG = "Profile";
	/**
	 * These three values are filled in init from the logged-in user; mUserId and mDeviceId go with
	 * every profile update request.
	 */
	String mUsername;
	String mUserId;
	String mDeviceId;
	
	/**
	 * These resolved strings are used as the alert button label and the alert titles for success
	 * and failure.
	 */
	@StringRes(android.R.string.ok)
	String ok;
	
	@StringRes(R.string.error)
	String error;
	
	@StringRes(R.string.profile)
	String profile;

	@ViewById(R.id.name)
	TextView mName;
	
	@ViewById(R.id.moto)
	TextView mMoto;
	
	@ViewById(R.id.profile_pic)
	ImageView mProfilePic;

	@ViewById(R.id.trackid)
	TextView trackid;

	@ViewById(R.id.version)
	TextView versionText;

	@ViewById(R.id.username)
	TextView username;

	Button trackingToggleButton;

	@ViewById(R.id.edit_name)
	ImageButton editNameButton;
	
	@ViewById(R.id.edit_moto)
	ImageButton editMotoButton;

	@Bean
	UserSettingsManager mSettingsManager;

	@Bean
	UserManager mUserManager;

	@Bean
	MapPostDataLoader dataLoader;

	@Bean
	FileLoader fileLoader;

	/**
	 * This dialog is created only in uploadBegin, so uploadProgress and uploadFinished depend on
	 * uploadBegin having come first.
	 */
	private ProgressDialog fileProgress;

	/**
	 * Built in init and handed to FileLoader.uploadFiles, which reports upload events back through
	 * it.
	 */
	private FileUploadCallback fileUploadCallback;

	@Pref
	MapPostPref_ prefs;

	/**
	 * Runs once the view fields are bound. With no logged-in user, the activity finishes before it
	 * touches any view or starts any request.
	 */
	@AfterViews
	void init() {
		User user = mUserManager.getLoggedInUser();

		if (user == null) {
			finish();
			return;
		}
		mUsername = user.getUsername();
		mUserId = String.valueOf(user.getUserId());
		mDeviceId = user.getDeviceId();

		username.setText(mUsername);

		// The track id comes from the user id through Utils.getUserIMEI as hex. Upper-casing uses
		// Locale.US, so the text does not change with the device locale.
		trackid.setText(Utils.byteArrayToHex(Utils.getUserIMEI(mUserId)).toUpperCase(Locale.US));

		// Starts the background fetch; its result arrives later on the UI thread through
		// showUserProfile.
		getUserProfile();
		
		editNameButton.setOnClickListener(this);
		editMotoButton.setOnClickListener(this);

		// Created with the main looper. On begin it builds a horizontal progress dialog whose
		// maximum is the file count and whose message is the upload hash.
		fileUploadCallback = new FileUploadCallback(getMainLooper()) {

			@Override
			public void uploadProgress(int uploadedFiles) {
				// Progress adds up the increments: with a maximum of 3 and three events of 1 each,
				// the bar reaches 3/3.
				fileProgress.setProgress(fileProgress.getProgress() + uploadedFiles);
			}

			@Override
			public void uploadFinished() {
				fileProgress.dismiss();
			}

			@Override
			public void uploadBegin(String uploadHash, int numFiles) {
				fileProgress = new ProgressDialog(ProfileActivity.this);
				fileProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				fileProgress.setTitle(getResources().getString(R.string.file_upload));
				fileProgress.setMessage(uploadHash);
				fileProgress.setMax(numFiles);
				fileProgress.setProgress(0);
				fileProgress.show();
			}
		};

		setVersionText();
	}

	/**
	 * Reads versionName from this app's own package info; if the package lookup fails, the text
	 * stays empty.
	 */
	void setVersionText() {
		String versionName = "";
		try {
			final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error", e);
		}
		versionText.setText(versionName);
	}
	
	@Override
	public void onClick(View v) {
		// Both edit buttons open the same dialog, prefilled with the trimmed current text. The
		// button id is passed on as the type, which later decides which field is sent.
		switch (v.getId()) {
		case R.id.edit_name:
			showEditDialog(R.id.edit_name, mName.getText().toString().trim());
		break;
		case R.id.edit_moto:
			showEditDialog(R.id.edit_moto, mMoto.getText().toString().trim());

		break;
		}
	}
	
	@Click({R.id.profile_pic})
	void startFileBrowser() {
	}
	
	/**
	 * type is R.id.edit_name or R.id.edit_moto; it sets the title here and, in updateProfileBasic,
	 * which field takes the edited text.
	 */
	private void showEditDialog(final int type, final String text) {
		final Dialog editDialog = new Dialog(ProfileActivity.this);
		editDialog.setContentView(R.layout.profile_edit);
		if(type == R.id.edit_name)
			editDialog.setTitle(getResources().getString(R.string.profile_name));
		else if(type == R.id.edit_moto)
			editDialog.setTitle(getResources().getString(R.string.profile_moto));
		final EditText field = (EditText)editDialog.findViewById(R.id.edit_field);
		field.setText(text);

		// One listener serves both buttons, and any id other than R.id.edit counts as cancel. The
		// edit path does not dismiss the dialog; only a successful result does, so the dialog
		// stays open after a failure.
		OnClickListener onEditDialogClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.edit) {
					Log.v(TAG, "edit button");

					updateProfileBasic(type, field, editDialog);
				} else {
					editDialog.dismiss();
				}
			}
		};
		Button editButton = (Button)editDialog.findViewById(R.id.edit);
		editButton.setOnClickListener(onEditDialogClicked);
		Button cancelButton = (Button)editDialog.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(onEditDialogClicked);
		
		editDialog.show();
	}

	/**
	 * uri is a file path; BitmapFactory.decodeFile gives null when it cannot decode, which leaves
	 * the preview empty.
	 */
	private void showPictureEditDialog(final String uri) {
		final Dialog editDialog = new Dialog(ProfileActivity.this);
		editDialog.setContentView(R.layout.profile_picture);
		editDialog.setTitle(getResources().getString(R.string.image));

		ImageView image =(ImageView)editDialog.findViewById(R.id.profile_pic);

		Bitmap bm= BitmapFactory.decodeFile(uri);
		image.setImageBitmap(bm);

		OnClickListener onEditDialogClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.edit) {
					updateProfile(editDialog);	
				} else {
					editDialog.dismiss();
					// Cancel also clears the shared selection, so a later upload does not pick up
					// these files.
					if (FileBrowser.selectedFiles != null)
						FileBrowser.selectedFiles.clear();
				}
			}
		};
		Button editButton = (Button)editDialog.findViewById(R.id.edit);
		editButton.setOnClickListener(onEditDialogClicked);
		Button cancelButton = (Button)editDialog.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(onEditDialogClicked);
		
		editDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1234 is handled, and only the first selected file is previewed; a null
        // or empty selection shows nothing.
        if (requestCode == 1234) {
        	if (FileBrowser.selectedFiles != null && FileBrowser.selectedFiles.size() > 0) {
    			showPictureEditDialog(FileBrowser.selectedFiles.get(0).getAbsolutePath());
        	}
        	
        }
    }
	
	@Background
	void getUserProfile() {
		// On an IOException the error is only logged, and the name, motto and picture views keep
		// their layout defaults.
		try {
			UserProfileJsonResponse response = dataLoader.getUserProfile(mUserId);
			showUserProfile(response);
		} catch (IOException e) {
			Log.e(TAG, "Error", e);
		}
	}

	/**
	 * Wraps the loader call so that an IOException becomes JsonResponse.empty() instead of
	 * propagating. The picture argument is sent as given, including empty.
	 */
	private JsonResponse updateProfile(String username, String name, String moto, String profile_picture) {
		JsonResponse response = JsonResponse.empty();
		try {
			response = dataLoader.updateProfile(username, name, moto, profile_picture, mUserId, mDeviceId);
		} catch (IOException e) {
			Log.e(TAG, "Error", e);
		} 
		return response;
	}

	@UiThread
	void showUserProfile(UserProfileJsonResponse response) {
		// Any non-zero status counts as success here, while the update handlers require exactly 1.
		// The picture is then fetched in the background.
		if (response.status != 0) {
			mName.setText(response.profile.name);
			mMoto.setText(response.profile.moto);
			loadPicture(response.profile.picture_url);
		}
	}
	
	@Background
	void loadPicture(String uri) {
		// Uses the last path segment as the file hash, so "a/b/abc" gives "abc". A trailing slash
		// gives an empty hash, and nothing is loaded.
		if( !Strings.isNullOrEmpty(uri)) {
			String hash = uri.substring(uri.lastIndexOf("/") + 1);	
			if( !Strings.isNullOrEmpty(hash)) {
				try {
					List<String> hashs = fileLoader.getFileHashs(hash);
					showPicture(hashs);
				} catch (IOException e) {
					Log.e(TAG, "Error", e);
				} 
			}
		}
	}
		
	@UiThread
	void showPicture(List<String> hashs) {
		// An empty hash list leaves the current picture in place; otherwise only the first hash is
		// downloaded, through Picasso.
		if (!hashs.isEmpty()) {
			Picasso.with(this.getApplicationContext()).load(FileLoader.makeDownloadUrl(hashs.get(0))).into(mProfilePic);
		}
	}

	@Background
	void updateProfile(Dialog editDialog) {
		// Both hashes stay empty when getUploadID throws or returns null, and then an empty
		// picture URL is sent with the profile.
		String uploadHash = "";
		String imageHash = "";
		try {
			GetUploadIDJsonResponse response = fileLoader.getUploadID();
			if (response != null) {
				uploadHash = response.hash;
				// Uploads every file in the shared selection under this upload id, driving the
				// progress dialog through fileUploadCallback.
				fileLoader.uploadFiles(response.hash, response.addKey, FileBrowser.selectedFiles, fileUploadCallback);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error", e);
		} 
        
		// The selection is cleared whether or not the upload worked, so the next pick starts
		// empty.
		if (FileBrowser.selectedFiles != null)
        {
        	FileBrowser.selectedFiles.clear();
        }
        
        if (!Strings.isNullOrEmpty(uploadHash)) {
        	imageHash = "http://failiem.lv/u/" + uploadHash;
        }

		// Sends the name and motto as currently shown, along with the new picture URL, so only the
		// picture is meant to change.
		JsonResponse response = updateProfile(mUsername, mName.getText().toString().trim(), mMoto.getText().toString().trim(), imageHash);
		showUploadProfileResult(imageHash, editDialog, response);
	}
	
	@UiThread
	void showUploadProfileResult(String pictureUrl, Dialog editDialog, JsonResponse response) {
		// Only status 1 counts as success; any other status shows the response text under the
		// error title and leaves the dialog open.
		if( response.status == 1) {
			// The stored value is the picture URL built above, and the shown picture is loaded
			// from that same URL.
			prefs.edit().profile_picture().put(pictureUrl).apply();
			editDialog.dismiss();

			// Starts the same background hash lookup used at start-up, now with the URL that was
			// just saved.
			loadPicture(pictureUrl);

			AlertDialog.Builder profileUpdated = new AlertDialog.Builder(this);
			profileUpdated.setMessage(response.text).setTitle(profile).setPositiveButton(ok, new DismissDialogOnClickListener()).create().show();
		} else {
			AlertDialog.Builder profileUpdateError = new AlertDialog.Builder(this);
			profileUpdateError.setMessage(response.text).setTitle(error).setPositiveButton(ok, new DismissDialogOnClickListener()).create().show();
		}
	}

	@Background
	void updateProfileBasic(int type, EditText et, Dialog editDialog) {
		JsonResponse response = null;
		if( type == R.id.edit_name) {
			response = updateProfile(mUsername, et.getText().toString().trim(), mMoto.getText().toString().trim(), "");
		} else if( type == R.id.edit_moto) {
			response = updateProfile(mUsername, mName.getText().toString().trim(), et.getText().toString().trim(), "");
		}

		showUpdateProfileBasicResult(type, editDialog, et, response);
	}
	
	@UiThread
	void showUpdateProfileBasicResult(int type, Dialog editDialog, EditText et, JsonResponse response) {
		if( response.status == 1) {
			if( type == R.id.edit_name) {
				// The trimmed text is saved to prefs first, and the view is then filled from
				// prefs, so it shows exactly what was stored.
				prefs.edit().profile_name().put(et.getText().toString().trim()).apply();
				mName.setText(prefs.profile_name().get());
			} else if( type == R.id.edit_moto) {
				prefs.edit().profile_moto().put(et.getText().toString().trim()).apply();
				mMoto.setText(prefs.profile_moto().get());
			}

			// The dialog closes only on success, so after a failure the user can correct the text
			// and send it again.
			editDialog.dismiss();

			AlertDialog.Builder profileUpdated = new AlertDialog.Builder(this);
			profileUpdated.setMessage(response.text).setTitle(profile).setPositiveButton(ok, new DismissDialogOnClickListener()).create().show();
		} else {
			AlertDialog.Builder profileUpdateError = new AlertDialog.Builder(this);
			profileUpdateError.setMessage(response.text).setTitle(error).setPositiveButton(ok, new DismissDialogOnClickListener()).create().show();
		}
	}
}
