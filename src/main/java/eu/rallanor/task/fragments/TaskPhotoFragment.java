package eu.rallanor.task.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.events.HomeButtonPressedEvent;
import eu.rallanor.interfaces.OnBackPressable;
import eu.rallanor.json.response.FileInfoJsonResponse;
import eu.rallanor.managers.FileManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskManager;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.FileLoader;
import eu.rallanor.utils.ImageCapturer;
import eu.rallanor.utils.MenuUtils;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * The photos of a task, as a fragment: the task form of {@link ObjectPhotoAct}, whose pager
 * adapter it shares.
 */
@EFragment(R.layout.task_photos)
@OptionsMenu(R.menu.task_photos_menu)
public class TaskPhotoFragment extends Fragment implements OnBackPressable {

	public static final String TAG = ObjectPhotoAct.TAG;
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

	Task mTask;

	@InstanceState
	String mImagePath;

	ObjectPhotoAct.PhotoAdapter mAdapter;

	@Bean
	FileLoader mFileLoader;
	@Bean
	TaskManager mTaskManager;
	@Bean
	FileManager mFileManager;
	@Bean
	TaskDataSource mDataSource;
	@Bean
	AccessManager mAccessManager;
	@OptionsMenuItem(R.id.addPhoto)
	MenuItem mAddPhotoMenuItem;
	@OptionsMenuItem(R.id.delete)
	MenuItem mDeletePhotoMenuItem;

	@FragmentArg
	long taskId;

	@FragmentArg
	int index = -1;

	@FragmentArg
	boolean addPhoto = false;

	private WeakReference<Dialog> mDialog;
	private ImageCapturer mImageCapturer;

	@AfterViews
	void init() {
		try {
			mTask = mDataSource.getById(taskId);
		} catch (IOException e) {
			Log.e(TAG, "Error loading task", e);
			showError(e.getMessage());
			return;
		}
		mAdapter = new ObjectPhotoAct.PhotoAdapter(getChildFragmentManager(), mTask);
		mGallery.setAdapter(mAdapter);
		mIndicator.setViewPager(mGallery);
		if (index >= 0) {
			mGallery.setCurrentItem(index, false);
		}

		mImageCapturer = ImageCapturer.get(this);
		loadImages();
		if (addPhoto) {
			addPhoto();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		boolean can = mAccessManager.can("task/bulk_update");
		for (MenuItem menuItem : Arrays.asList(mAddPhotoMenuItem, mDeletePhotoMenuItem)) {
			menuItem.setEnabled(can);
			MenuUtils.updateMenuItemIcon(menuItem);
		}
	}

	@Background
	void loadImages() {
		List<String> urls = Lists.newArrayList();
		String taskHash = mTask.getUploadHash();
		if (!Strings.isNullOrEmpty(taskHash)) {
			try {
				// Server files come first, then locally added bitmaps, then files still queued.
				for (FileInfoJsonResponse response : mFileLoader.getUploadHashes(taskHash)) {
					urls.add(FileLoader.makeDownloadUrl(response.hash));
				}
			} catch (IOException e) {
				Log.e(TAG, "Error loading photos", e);
			}
		}
		urls.addAll(mTask.getBitmaps().getAdded());
		urls.addAll(mFileManager.getQueuedFiles(mTask));
		notifyChange(urls);
	}

	@UiThread
	void notifyChange(List<String> urls) {
		mTask.getBitmaps().clear();
		mTask.getBitmaps().addAll(urls);
		mAdapter.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();
	}

	@OptionsItem(R.id.addPhoto)
	void addPhoto() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.pictures)
		.setItems(new String[]{task_photo_camera, task_photo_file}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Indexes match the order of the two-item list: 0 is camera, 1 is file.
				switch (which) {
				case 0:
					mImagePath = mImageCapturer.capture(TAKE_PICTURE_REQUEST_CODE);
					break;
				case 1:
					Intent pickFile = new Intent(Intent.ACTION_GET_CONTENT);
					pickFile.setType("image/*");
					startActivityForResult(pickFile, SELECT_PHOTO_REQUEST_CODE);
					break;
				}
			}
		}).create().show();
	}

	@OnActivityResult(TAKE_PICTURE_REQUEST_CODE)
	void onTakePicture(int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			addBitmap(Uri.parse("file:///" + mImagePath).toString());
		}
	}

	@OnActivityResult(SELECT_PHOTO_REQUEST_CODE)
	void onPhotoSelect(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			addBitmap(data.getData().toString());
		}
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	void addBitmap(String imagePath) {
		mTask.getBitmaps().add(imagePath);
		mAdapter.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();
		// Moves to the last page so the newly added photo is shown.
		mGallery.setCurrentItem(mTask.getBitmaps().size() - 1);
	}

	@OptionsItem(R.id.delete)
	void delete() {
		int index = mGallery.getCurrentItem();
		if (index >= 0 && index < mTask.getBitmaps().size()) {
			mTask.getBitmaps().remove(index);
		}
		mAdapter.notifyDataSetChanged();
		mIndicator.notifyDataSetChanged();
		mGallery.invalidate();
	}

	/**
	 * The photos are saved on the way back, as ObjectPhotoAct does.
	 */
	@Override
	public boolean onBackPressed() {
		performSave(mTask);
		return true;
	}

	@UiThread
	void showProgress() {
		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(true);
		}
	}

	@UiThread
	void hideProgress() {
		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
		}
	}

	@Background
	void performSave(Task task) {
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

	@UiThread
	void pressBack() {
		EventBus.getDefault().post(new HomeButtonPressedEvent());
	}

	@OptionsItem(android.R.id.home)
	void home() {
		EventBus.getDefault().post(new HomeButtonPressedEvent());
	}

	@UiThread
	void showError(String message) {
		if (!Strings.isNullOrEmpty(message)) {
			mDialog = new WeakReference<Dialog>(DialogUtils.showErrorDialog(getActivity(), message));
		}
	}

	@Override
	public void onDestroy() {
		DialogUtils.destroy(mDialog);
		super.onDestroy();
	}
}
