/*
 * Shows an object's photos in a swipeable pager with a page indicator, and lets the user add
 * photos from the camera or a file picker or delete the one on screen. Once the views are ready, a
 * background load fetches the object. The UI thread then builds the adapter, reloads the photo
 * list, applies access rights and, if the addPhoto extra asks for it, opens the add dialog at
 * once. The photo list lives in the object's bitmap collection, which the adapter reads through
 * static fields, so each change is followed by notifyAdapterChanged and an indicator refresh.
 * Pressing back or the onDismiss callback saves in the background and finishes the activity.
 */
package eu.rallanor.task.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.data.ObjectNew;
import eu.rallanor.events.HomeButtonPressedEvent;
import eu.rallanor.fragments.ImageViewFragment_;
import eu.rallanor.json.response.FileInfoJsonResponse;
import eu.rallanor.managers.FileManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskManager;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.FileLoader;
import eu.rallanor.utils.ImageCapturer;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MenuUtils;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * AndroidAnnotations generates a subclass that injects the annotated fields and calls init once
 * the layout is set. The menu resource supplies the add and delete items.
 */
@EActivity(R.layout.task_photos)
@OptionsMenu(R.menu.task_photos_menu)
public class ObjectPhotoAct extends FragmentActivity implements DialogInterface.OnDismissListener {

	public static final String TAG = "TaskPhotoFragment";
	/**
	 * These codes route each startActivityForResult reply to the matching OnActivityResult method,
	 * so the two values must differ.
	 */
	private static final int TAKE_PICTURE_REQUEST_CODE = 1;
	private static final int SELECT_PHOTO_REQUEST_CODE = 2;
	
	@StringRes(R.string.task_photo_camera)
	String task_photo_camera;
	@StringRes(R.string.task_photo_file)
	String task_photo_file;	
	
	@ViewById(R.id.gallery_item)
	ViewPager mGallery;
	@ViewById(R.id.indicator)
	CirclePageIndicator mIndicator;
	
	/**
	 * When obj is null, addBitmap, delete and performSave fall back to this task.
	 */
	Task mTask;
	
	/**
	 * Kept across recreation because the camera reply can arrive after the activity was rebuilt;
	 * onTakePicture turns it into a file URI.
	 */
	@InstanceState
	String mImagePath;

	PhotoAdapter mAdapter;

	@Bean
	TaskDataSource mDataSource;
	@Bean
	TaskManager mTaskManager;
	@Bean
	FileLoader mFileLoader;
	@Bean
	FileManager mFileManager;
	@Bean
	AccessManager mAccessManager;
	@Bean
	MapPostDataLoader mLoader;
	@OptionsMenuItem(R.id.addPhoto)
	MenuItem mAddPhotoMenuItem;
	@OptionsMenuItem(R.id.delete)
	MenuItem mDeletePhotoMenuItem;

	/**
	 * Holds the last error dialog weakly so this field does not keep it alive; onDestroy passes it
	 * to DialogUtils.destroy.
	 */
	private WeakReference<Dialog> mDialog;
	private ImageCapturer mImageCapturer;
	
	/**
	 * Set to true once getObj finishes, whether or not the load succeeded.
	 */
	boolean objLoaded = false;
	ObjectNew obj;


	@AfterViews
	void init() {
		// getObj runs in the background and calls onObjLoaded when done, even if loading fails.
		getObj();
	}

	/**
	 * obj may still be null here, either with no object extra or after a failed load. The adapter
	 * then reports zero pages. The index extra picks the start page, and -1 keeps page 0.
	 */
	@UiThread
	void onObjLoaded() {
		mAdapter = new PhotoAdapter(getSupportFragmentManager(), obj);
		mGallery.setAdapter(mAdapter);
		mIndicator.setViewPager(mGallery);
		if (index >= 0) {
			mGallery.setCurrentItem(index, false);
		}

		// Created before onCreated so that an add dialog opened right away has a capturer for its
		// camera option.
		mImageCapturer = ImageCapturer.get(this);
		// Reloads the object in the background and then replaces its bitmap list with the full set
		// of sources.
		loadImages();
		checkAccess();
		onCreated();		
	}
	
	/**
	 * forbidRotation fixes the orientation first, so a turn of the device while the chooser or
	 * camera is open does not recreate the activity.
	 */
	public void onCreated() {
		if (addPhoto) {
			forbidRotation();
			addPhoto();
		}
	}
	

	void checkAccess() {
		// One permission check governs both add and delete. Items are null until the options menu
		// exists, hence the null test.
		boolean can = mAccessManager.can("task/bulk_update");
		for (MenuItem menuItem : Arrays.asList(mAddPhotoMenuItem, mDeletePhotoMenuItem)) {
			if (menuItem != null) { 
				menuItem.setEnabled(can);
				MenuUtils.updateMenuItemIcon(menuItem);
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs again each time the menu is prepared, so freshly inflated items reflect the current
		// rights.
		checkAccess();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Extra
	int index = -1;

	@Extra
	boolean addPhoto = false;
	@Extra
	long taskId;
	
	@Extra
	Integer object;
	
	
	
	/**
	 * Skips the load when no object id extra was given. On an exception obj keeps its value and an
	 * error dialog appears, but onObjLoaded still runs.
	 */
	@Background
	void getObj() {
		if (object != null) {
			try {
				obj	= mLoader.getObjNew(object.toString());
			} catch (Exception e) {
				Log.e(TAG, "Error loading object", e);
				showError(e.getMessage());
			}			
		}
		objLoaded = true;
		onObjLoaded();
	}

	/**
	 * Fetches the object again, then builds the photo list in a fixed order: server files found by
	 * the upload hash, then bitmaps marked as added, then files still queued in the FileManager.
	 */
	@Background
	void loadImages() {
		if (object != null) {
			try {
				obj	= mLoader.getObjNew(object.toString());
			} catch (Exception e) {
				
			}			
		}
		
		
		if (obj == null) {
			return;
		}
		List<String> urls = Lists.newArrayList();
		// With a null or empty hash the server step is skipped and only local sources are listed.
		String taskHash = "";
		if (object != null) {
			// obj is non-null here, as a missing object returns early above.
			taskHash = obj.getUploadHash();
		}
		if (!Strings.isNullOrEmpty(taskHash)) {
			try {
				// A failed lookup is logged, and the list continues with the local sources alone.
				List<FileInfoJsonResponse> responses = mFileLoader.getUploadHashes(taskHash);
				for (FileInfoJsonResponse response : responses) {
					urls.add(FileLoader.makeDownloadUrl(response.hash));
				}
			} catch (IOException e) {
				Log.e(TAG, "Error loading photos", e);
			}
		}
		urls.addAll(obj.getBitmaps().getAdded());
		urls.addAll(mFileManager.getQueuedFiles(obj));
		notifyChange(urls);
	}
	

	/**
	 * Clearing and refilling makes the loadImages order the page order. For example, two server
	 * files and one queued file give the server files pages 0 and 1 and the queued file page 2.
	 * mObj is reassigned because obj may have been replaced by the reload.
	 */
	@UiThread
	void notifyChange(List<String> urls) {
		obj.getBitmaps().clear();
		obj.getBitmaps().addAll(urls);
		mAdapter.mObj = obj;
        notifyAdapterChanged();
		mIndicator.notifyDataSetChanged();
	}
	
    /**
     * An exception from notifyDataSetChanged is logged and sent silently to ACRA with an INFO
     * marker instead of ending the activity. The adapter's object is then set again.
     */
    void notifyAdapterChanged() {
        try {
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e(TAG, "Unknown exception here", e);
            ErrorReporter errorReporter = ACRA.getErrorReporter();
            errorReporter.putCustomData("INFO", "true");
            errorReporter.handleSilentException(e);
            
            mAdapter.mObj = obj;
        }
    }

	
	/**
	 * Item 0 of the list opens the camera and item 1 the file picker, matching the order of the
	 * items array.
	 */
	@OptionsItem(R.id.addPhoto)
	void addPhoto() {
		if (this != null && !isFinishing()) {
			new AlertDialog.Builder(this).setTitle(R.string.pictures)
			.setItems(new String[]{task_photo_camera, task_photo_file}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {
					case 0:
						takePicture();
						break;
					case 1:
						selectFile();
						break;
					}
				}
			}).create().show();
		}
	}
	
	/**
	 * Asks for any content of an image type; the chosen URI comes back in onPhotoSelect.
	 */
	protected void selectFile() {
		Intent pickFile = new Intent(Intent.ACTION_GET_CONTENT);
		pickFile.setType("image/*");
		startActivityForResult(pickFile, SELECT_PHOTO_REQUEST_CODE);
	}

	/**
	 * On success the path saved by takePicture becomes a file URI string. A cancel leaves the list
	 * unchanged.
	 */
	@OnActivityResult(TAKE_PICTURE_REQUEST_CODE)
	void onTakePicture(int resultCode) {
		if (resultCode == RESULT_OK) {
			addBitmap(Uri.parse("file:///" + mImagePath).toString());
		}
	}
	
	/**
	 * Needs both RESULT_OK and a data URI; otherwise nothing is added.
	 */
	@OnActivityResult(SELECT_PHOTO_REQUEST_CODE)
	void onPhotoSelect(int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			addBitmap(data.getData().toString());
		}
	}

	/**
	 * REUSE runs the body directly when already on the UI thread. The source is appended to obj's
	 * list and the object's pictures are uploaded, or it goes to the task's list when no object is
	 * loaded. The pager then jumps to the last page, the new photo.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
	void addBitmap(String imagePath) {
		if (obj != null) {
			obj.getBitmaps().add(imagePath);
			try {
				mLoader.uploadPictures(obj);
			} catch (Exception e) {
				
			}
		} else if (mTask != null) {
			mTask.getBitmaps().add(imagePath);	
		}
		notifyAdapterChanged();
		mIndicator.notifyDataSetChanged();
		mGallery.setCurrentItem(mAdapter.getCount() - 1);
	}
	
	protected void takePicture() {
		// The capturer returns the target path before the camera replies, so it is stored here for
		// onTakePicture.
		mImagePath = mImageCapturer.capture(TAKE_PICTURE_REQUEST_CODE);
	}

    /**
     * Locks the orientation to the current one; any orientation other than landscape or portrait
     * maps to NOSENSOR.
     */
    void forbidRotation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /**
     * Removes the photo on the current page from obj, or from the task when no object is loaded. A
     * page out of range, such as page 0 of an empty list, removes nothing.
     */
    @OptionsItem(R.id.delete)
	void delete() {
		int index = mGallery.getCurrentItem();
		if (obj != null) {
			if (index >= 0 && index < obj.getBitmaps().size()) {
				obj.getBitmaps().remove(index);
			}
		} else if (mTask != null && index >= 0 && index < mTask.getBitmaps().size()) {
			mTask.getBitmaps().remove(index);
		}
        notifyAdapterChanged();
		mIndicator.notifyDataSetChanged();
		mGallery.invalidate();
	}
	
	

	/**
	 * The save runs in the background, so finish is called without waiting for it.
	 */
	@Override
	public void onBackPressed() {
		performSave(mTask);
		finish();
	}
	
	@UiThread
	void showProgress() {
		if (this != null) {
			setProgressBarIndeterminateVisibility(true);
		}
	}
	
	@UiThread
	void hideProgress() {
		if (this != null) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Background
	void performSave(Task task) {		
		// An object is saved when one is loaded; otherwise the task, if any, is saved with progress
		// shown.
		if (obj != null) {
			try {
				mLoader.saveObjNew(obj);
			} catch (Exception e) {
				showError(e.getMessage());
			}
		} else if (task != null) {
			showProgress();
			try {
				mTaskManager.saveTask(task);	
			} catch (IOException e) {
				showError(e.getMessage());
				Log.e(TAG, "Error saving picture", e);
			} finally {
				hideProgress();
			}			
		}
	}
	
    @UiThread
    void pressBack() {
        EventBus.getDefault().post(new HomeButtonPressedEvent());
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		performSave(mTask);		
		finish();
	}
	
    /**
     * Posts the same event as pressBack and, unlike back, does not call performSave.
     */
    @OptionsItem(android.R.id.home)
    void home() {
        EventBus.getDefault().post(new HomeButtonPressedEvent());
    }

    /**
     * Null or empty messages are ignored. A new dialog replaces the earlier weak reference.
     */
    @UiThread
	void showError(String message) {
		if (!Strings.isNullOrEmpty(message) && this != null) {
			mDialog = new WeakReference<Dialog>(DialogUtils.showErrorDialog(this, message));
		}		
	}	
	
	@Override
	public void onDestroy() {
		DialogUtils.destroy(mDialog);
		super.onDestroy();
	}
	
	/**
	 * Pages come from static fields shared by every instance, so each constructor sets one source
	 * and resets the other to null. When a task is set, it takes priority over the object.
	 */
	static class PhotoAdapter extends FragmentStatePagerAdapter {
		private static Task mTask;
		public static ObjectNew mObj;
		
		
		public PhotoAdapter(FragmentManager fm, Task task) {
			super(fm);
			PhotoAdapter.mTask = task;
			PhotoAdapter.mObj = null;
		}
		
		public PhotoAdapter(FragmentManager fm, ObjectNew obj) {
			super(fm);
			PhotoAdapter.mObj = obj;
			PhotoAdapter.mTask = null;
		}

		@Override
		public int getCount() {
			// With neither source set the pager shows no pages.
			if (mTask == null && mObj == null) {
				return 0;
			}
			return mTask != null 
					? mTask.getBitmaps().size() 
					: mObj.getBitmaps().size();
		}

		/**
		 * Builds a new image fragment for the URL at this position on each call.
		 */
		@Override
		public Fragment getItem(int position) {
			return mTask != null 
					? ImageViewFragment_.builder().url(mTask.getBitmaps().get(position)).build()
					: ImageViewFragment_.builder().url(mObj.getBitmaps().get(position)).build();
		}
		
		/**
		 * POSITION_NONE makes the pager rebuild every page on each notify, so adds and deletes
		 * show up at once.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}

	public Task getTask() {
		return mTask;
	}	

}
