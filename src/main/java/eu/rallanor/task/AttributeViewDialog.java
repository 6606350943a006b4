/*
 * Shows the attribute editor for one task in a retained dialog and writes the edited values back
 * when OK is pressed. The task is loaded once, kept across recreation, and edited in an
 * AttributeView. Queued follow-up actions run one at a time, either capturing a photo or querying
 * attribute values. The outcome goes to a Callback or CompletableFuture stored in ObjectCache
 * under a key built from the attribute codes: true after OK, false on any other dismissal.
 */
package eu.rallanor.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import eu.rallanor.attributes.AttributeView;
import eu.rallanor.attributes.AttributeView_;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.callback.Callback;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.ImageCapturer;
import eu.rallanor.utils.ObjectCache;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionStage;
import java8.util.function.BiConsumer;
import java8.util.function.Function;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;

@EFragment
public class AttributeViewDialog extends DialogFragment implements android.content.DialogInterface.OnClickListener {

  private static String TAG = "AttributeViewDialog";

  /**
   * Set once the single attribute has been opened automatically, so a recreated dialog does not
   * click it again.
   */
  @InstanceState 
	boolean mListShown = false;

  /**
   * Pending follow-up actions, taken from index 0 by performNextAction; they are saved with
   * instance state so they survive recreation.
   */
  @InstanceState
  ArrayList<String> mActionStack = new ArrayList<String>();
  
  @FragmentArg("taskId")
  long taskId;

  @FragmentArg("attributes")
  String[] attributes;

  @InstanceState
  Task mTask;

  @Bean
  TaskTemplateGenerator mTemplate;

  @Bean
  StatusChangeDialogManager mStatusChangeDialogManager;

  @Bean
  TaskDataSource mDataSource;

  @Bean
  TaskManager mTaskManager;

  @Bean
  TableManager mTableManager;

  @InstanceState
  String mPhotoPath;

  AttributeView mView;
  
  @FragmentArg
  boolean invokeCallback;

  @AfterInject
  void init() {
  	// mTask comes back from instance state after recreation, so it is loaded only on first
  	// creation. On IOException it stays null, and updateTask then saves nothing.
  	if (mTask == null) {
  		try {
  			mTask = mDataSource.getById(taskId);
  		} catch (IOException e) {
  			Log.e(TAG, "Error", e);
  		}
  	}
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the fragment keeps the task, the queue and the photo path across configuration
    // changes.
    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    
  	mView = AttributeView_.build(getActivity());
    mView.setParameters(mTask, new Values(), true);
    mView.setFragment(this);

    Set<String> attrSet = Sets.newHashSet(attributes);

    // A false result means there is nothing to edit. The OK path runs at once, the fragment stops
    // showing a dialog, dismisses itself and returns null.
    if (mView.buildAttributes(attrSet, false)) {
      AlertDialog dialog = new AlertDialog.Builder(getActivity())
          .setTitle(Html.fromHtml(mTemplate.getName(mTask)))
          .setView(mView)
          .setPositiveButton(android.R.string.ok, this)
          .setCancelable(false)
          .create();
      // Runs on every show; mListShown limits the automatic click to the first one.
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      	
        @Override
        public void onShow(DialogInterface di) {
        	showListMenuOnSingleElement(Sets.newHashSet(attributes), mView);
        }
      });
      dialog.setCanceledOnTouchOutside(false);
      return dialog;
    } else {
    	onClick(null, 0);
      setShowsDialog(false);
      dismiss();
      return null;
    }
  }

	private void showListMenuOnSingleElement(Set<String> tokens, AttributeView view) {
		// With exactly one code, e.g. {"X"}, its entry is clicked for the user; with two or more
		// the user picks.
		if (tokens.size() == 1 && !mListShown) {
      view.clickOn(Iterables.getFirst(tokens, ""));
      mListShown = true;
      
		}
	}
  
  @OnActivityResult(AttributeView.PHOTO_CAPTURE_REQUEST_CODE)
	void onTakePhoto(int resultCode) {
		// A cancelled capture neither adds a picture nor advances the queue, so the remaining
		// actions stay pending.
		if (resultCode == Activity.RESULT_OK) {
			try {
				Log.v(TAG, "Got picture");
				// mPhotoPath is saved as instance state, so it is still available if the activity
				// was recreated while the camera was open.
				String picUri = Uri.parse("file://" + mPhotoPath).toString();
				addPicture(taskId, picUri);
				performNextAction();
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
			}
		}
	}
  
  /**
   * Reloads the task by id instead of using mTask, appends the file URI to its bitmaps and saves
   * it; a missing task is skipped.
   */
  void addPicture(long taskId, String picUri) {
		try {
			Task task = mDataSource.getById(taskId);
			if (task != null) {
				task.getBitmaps().add(picUri);
				mTaskManager.saveTask(task);
			}
		} catch (IOException e) {
		  Log.e(TAG, "Error", e);  
		}
	}

	@Override
  public void onDestroyView() {
    // Clearing the dismiss message keeps a retained dialog from being dismissed when its view is
    // torn down on rotation.
    if (getDialog() != null && getRetainInstance())
        getDialog().setDismissMessage(null);
    super.onDestroyView();
  }

  @Override
  public void onDismiss(DialogInterface di) {
  	super.onDismiss(di);
  	FragmentActivity activity = getActivity();
  	// Reports false to a waiting future. If OK already completed it with true, the cache entry is
  	// gone and nothing happens.
  	completeFutureWith(false);
  	// Lets the host activity finish once the dialog goes away.
  	if (activity instanceof DialogInterface.OnDismissListener) {
      ((DialogInterface.OnDismissListener) activity).onDismiss(di);	
  	}
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Log.v(TAG, "onClick");
    // Saves the task and sets the result before finish, so the caller receives the result. Only
    // then is the callback signalled.
    updateTask();
    getActivity().finish();
    
    invokeCallback();
  }

	private void updateTask() {
		// Only update task if there's something to update
    if (mTask != null) {
      try {
				// Merges only the shown attributes from the edited copy into a freshly loaded
				// task, so other stored fields are kept.
				Task task = mDataSource.getById(taskId);
				task.getValues().append(mTask.getValues(), Sets.newHashSet(attributes));
				// Keeps the later date: the edited date replaces the stored one only if both parse
				// and it is strictly later.
				if (DateTime.isParseable(task.getUpdatedDate()) && DateTime.isParseable(mTask.getUpdatedDate())) {
  				DateTime dt1 = new DateTime(task.getUpdatedDate());
  				DateTime dt2 = new DateTime(mTask.getUpdatedDate());
  				if (dt1.lt(dt2)) {
  					task.setUpdatedDate(dt2.format("YYYY-MM-DD hh:mm:ss"));
  				}
				}
				mDataSource.save(task);
				// indicate update
				Intent intent = new Intent();
				// The result carries the task's OPTIONS column value and its id back to the
				// launching screen.
				intent.putExtra("OPTIONS", mTableManager.getColumnValueByCode(task, "OPTIONS"));
				intent.putExtra("taskId", taskId);
				getActivity().setResult(Activity.RESULT_OK, intent);
			} catch (IOException e) {
			  Log.e(TAG, "Error", e);
			}
    }
	}

	private void invokeCallback() {
		// The key is the constant followed by the codes joined with underscores; codes A and B
		// give "StatusChangeCallbackA_B". The caller must store its object under exactly this key.
		Object callbackObject = ObjectCache.getInstance().getObject(AttributeViewActivity.STATUS_CHANGE_CALLBACK + Joiner.on("_").join(attributes));
  	if (callbackObject instanceof Callback) { 
  		Callback<Void> callback = (Callback<Void>) callbackObject;
  		// A Callback stays in the cache and is called only when invokeCallback was passed as true.
  		if (invokeCallback) {
  			callback.onCallback(null);
  		}
  	} else if (callbackObject instanceof CompletableFuture) {
  		completeFutureWith(true);
  	}
	}

	private void completeFutureWith(Boolean value) {
		Log.v(TAG, "completeFutureWith("+value+")");
		String cacheKey = AttributeViewActivity.STATUS_CHANGE_CALLBACK + Joiner.on("_").join(attributes);
		Object callbackObject = ObjectCache.getInstance().getObject(cacheKey);
		Log.v(TAG, "callbackObject="+callbackObject);
		if (callbackObject instanceof CompletableFuture) {
			// Removed before completing, so a later call such as the one from onDismiss finds
			// nothing and cannot report a second value.
			ObjectCache.getInstance().removeObject(cacheKey);
  		CompletableFuture<Boolean> future = (CompletableFuture<Boolean>) callbackObject;
  		Log.v(TAG, "Completing...");
  		future.complete(value);
  	} 
	}
	
	/**
	 * Appends the actions and starts the first; each later action starts only when the one before
	 * it finishes.
	 */
	public void enqueueActions(Collection<String> actions) {
		mActionStack.addAll(actions);
		performNextAction();
	}

	private void performNextAction() {
		if (mActionStack.isEmpty()) {
			return;
		}
		// PHOTO launches the camera and continues from onTakePhoto; any other string is queried as
		// an attribute code.
		String action = mActionStack.remove(0);
		if ("PHOTO".equals(action)) {
			takePhoto();
		} else {
			queryAttribute(action);
		}
	}
	
	private void takePhoto() {
	  mPhotoPath = ImageCapturer.get(this).capture(AttributeView.PHOTO_CAPTURE_REQUEST_CODE);
	}

	private CompletableFuture<Boolean> queryAttribute(final String action) {
		Log.v(TAG,"queryAttribute("+action+")");
	  // The manager completes the composed future. The queue advances only when it reports true; a
	  // false result stops the queue with later actions still pending.
	  return CompletableFuture.completedFuture(true).thenCompose(new Function<Boolean, CompletionStage<Boolean>>() {
    
  		@Override
  		public CompletableFuture<Boolean> apply(Boolean t) {
  			CompletableFuture<Boolean> future = new CompletableFuture<Boolean>();
  			mStatusChangeDialogManager.queryAttributeValues(getActivity(), mTask, 
  					Collections.singleton(action), future);
  			return future;
  		}
    }).whenComplete(new BiConsumer<Boolean, Throwable>() {
    	
  		@Override
  		public void accept(Boolean success, Throwable throwable) {
  			Log.v(TAG,"accept("+success+")");
  			if (success) {
  				performNextAction();
  			}
  		}
    });
  	
	}
}
