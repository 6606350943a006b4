/*
 * Shows the dialogs and screens that collect a user's decision or input around a task status
 * change, and reports each outcome through a Callback<Boolean> or a CompletableFuture. Most
 * confirmation methods skip the dialog and report true when the activity is null or finishing, so
 * the caller's flow carries on; confirmStartProblemTask reports false instead. Every Yes/No dialog
 * is stored in the shared dialog field, so closeDialogs can dismiss the latest one. Steps that run
 * in another activity (attributes, photo, signature) park a Wrapper around the future in
 * ObjectCache under a known key before starting that activity, so the activity can complete it
 * later. queryTarget chains a group chooser, a background save of the chosen target and an
 * EventBus post before completing its future.
 */
package eu.rallanor.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.google.common.base.Joiner;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.activities.PhotoInvisibleActivity;
import eu.rallanor.activities.PhotoInvisibleActivity_;
import eu.rallanor.callback.Callback;
import eu.rallanor.events.ObjectsSelectetedEvent;
import eu.rallanor.managers.GroupManager;
import eu.rallanor.managers.GroupManager_;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.data.Status;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.invoice.InvoiceActivity;
import eu.rallanor.task.invoice.InvoiceActivity_;
import eu.rallanor.task.unit.view.TaskAskAttributeDialog;
import eu.rallanor.task.unit.view.TaskUnitQuantityDialog;
import eu.rallanor.user.User;
import eu.rallanor.user.UserDataSource;
import eu.rallanor.utils.ObjectCache;
import eu.rallanor.utils.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.UiThread.Propagation;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class StatusChangeDialogManager {
	/**
	 * Format template: confirmTaskFinish receives the status name and confirm_task_user receives
	 * the task's username through String.format; the finish and start confirmations are then
	 * parsed as HTML.
	 */
	@StringRes(R.string.confirm_task_start)
	String confirmTaskStart;
	
	@StringRes(R.string.confirm_task_finish)
	String confirmTaskFinish;
	
	@StringRes(R.string.confirm_task_user)
	String confirm_task_user;
	
	private static final String TAG = "StatusChangeDialogMngr";

	/**
	 * Supplies the task name as HTML; every dialog here passes it through Html.fromHtml for its
	 * title.
	 */
	@Bean
	TaskTemplateGenerator mTemplater;
	
	@Bean
	TaskUnitQuantityDialog mTaskUnitQuantityDialog;
	
	@Bean
	TaskAskAttributeDialog mTaskAskAttributeDialog;
	
	@Bean
	StatusGroupManager mManager;
	
	@Bean
	TaskManager mTaskManager;
	
	@Bean
	UserManager mUserManager;
	
	@Bean
	UserDataSource mUserDataSource;
	
	@Bean
	TaskDataSource mTaskDataSource;
	
    @Bean
    MapObjectDataSource mMapObjectDataSource;
	
	/**
	 * Shared between queryTarget and its group callback: it first holds the task's current target
	 * as the chooser's preselection, then the objects the user picked.
	 */
	Set<MapObject> mSelectedTargets;

	/**
	 * Only the most recently created dialog is kept here, so closeDialogs reaches that one alone.
	 */
	AlertDialog dialog;
	
	/**
	 * Informational only: the OK button has a null listener, so it just closes the dialog and
	 * nothing is reported back. REUSE runs the body directly when already on the UI thread and
	 * posts it otherwise.
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void showCantChangeToStatus(Activity activity, Task task) {
		if (activity != null && !activity.isFinishing() && task != null) {
			dialog = new AlertDialog.Builder(activity)
					.setTitle(Html.fromHtml(mTemplater.getName(task)))
					.setIcon(R.drawable.minus)
					.setMessage(R.string.cant_change_status)
					.setPositiveButton(android.R.string.ok, null).create();
	
			dialog.show();
		}
	}

	/**
	 * Asks only when a user is logged in; with no logged-in user or an unusable activity the
	 * callback gets true at once, e.g. a logged-out session always proceeds.
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void confirmUserChange(Activity activity, Task task,  final Callback<Boolean> callback){
		if(activity != null && !activity.isFinishing() && task != null){
			if(mUserManager.getLoggedInUser() != null){
				dialog = new AlertDialog.Builder(activity)
					.setTitle(Html.fromHtml(mTemplater.getName(task)))
					.setMessage(String.format(confirm_task_user, task.getUsername()))
					.setPositiveButton(R.string.yes, new TrueOnClickListener(callback))
					.setNegativeButton(R.string.no, new FalseOnClickListener(callback))
					.create();
			
				dialog.show();
			}else if(callback != null){
				callback.onCallback(true);
			}
		}else if(callback != null){
			callback.onCallback(true);
		}
	}
	
	@UiThread(propagation = Propagation.REUSE)
	public void confirmStatusChangeToFinished(Activity activity, Task task, final int newStatus,  final CompletableFuture<Boolean> future) {
		if (activity != null && !activity.isFinishing() && task != null) {
			
			// A null status means no dialog is shown and the future completes with true, as if
			// confirmed.
			Status status = mManager.getStatus(task, newStatus);
			
			if (status != null) {
				dialog = new AlertDialog.Builder(activity)
						.setTitle(Html.fromHtml(mTemplater.getName(task)))
						.setMessage(Html.fromHtml(String.format(confirmTaskFinish, mManager.getStatusName(status))))
						.setPositiveButton(R.string.yes, new TrueOnClickListener(future))
						.setNegativeButton(R.string.no, new FalseOnClickListener(future))
						.create();
				
				dialog.show();
			} else if (future != null) {
                future.complete(true);
			}
		} else if (future != null){
			future.complete(true);
		}
	}
	
	public void confirmStartProblemTask(FragmentActivity activity, Task task, final Callback<Boolean> callback){
		if(activity != null && !activity.isFinishing() && task != null){
			dialog = new AlertDialog.Builder(activity)
				.setTitle(Html.fromHtml(mTemplater.getName(task)))
				.setMessage(R.string.confirm_start_problem_task)
				.setPositiveButton(R.string.start_current_task, new TrueOnClickListener(callback))
				.setNegativeButton(R.string.start_next_task, new FalseOnClickListener(callback))
				.create();
		
			dialog.show();
		}else{
			callback.onCallback(false);
		}
	}
	
	/**
	 * The task name appears both as the title and inside the confirmation message.
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void confirmStatusChangeToProcessing(Activity activity, Task task,  final CompletableFuture<Boolean> future) {
		if (activity != null && !activity.isFinishing() && task != null) {
			dialog = new AlertDialog.Builder(activity)
					.setTitle(Html.fromHtml(mTemplater.getName(task)))
					.setMessage(Html.fromHtml(String.format(confirmTaskStart, mTemplater.getName(task))))
					.setPositiveButton(R.string.yes, new TrueOnClickListener(future))
					.setNegativeButton(R.string.no, new FalseOnClickListener(future))
					.create();
			
			dialog.show();
		} else if (future != null){
			future.complete(true);
		}
	}


	/**
	 * Uses request code 1 for the attribute activity.
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void queryAttributeValues(FragmentActivity activity, Task task, Set<String> attributes, final CompletableFuture<Boolean> future) {
		queryAttributeValues(activity, task, attributes, future, 1);
	}
	
	/**
	 * Opens Activity in which user can set the value of defined attributes before status change.
	 * When attribute values are changed, future is completed.
	 *  
	 * @param activity activity to be used for new activity call
	 * @param task task whose attributes to edit
	 * @param attributes attributes to be edited
	 * @param future future with the results of the process (true=ok, false=canceled)
	 * @param level request code used to start the activity for result
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void queryAttributeValues(FragmentActivity activity, Task task, Set<String> attributes, final CompletableFuture<Boolean> future, int level) {
		// Needs a live activity, a task and at least one attribute; otherwise the future completes
		// with true and no activity starts.
		if (activity != null && !activity.isFinishing() && attributes != null && !attributes.isEmpty() && task != null) {
            if(future != null) {
                // Key is built from the attribute names in set iteration order, e.g.
                // {"weight","color"} iterated in that order gives
                // "StatusChangeCallbackweight_color"; the Wrapper also registers itself under this
                // key.
                String id = "StatusChangeCallback" + Joiner.on("_").join(attributes);
                Wrapper wrapper = new Wrapper(future, id);
                ObjectCache.getInstance().putObject(id, wrapper);
            }

			// invokeCallback tells the activity whether a Wrapper was cached for it; level becomes
			// the startForResult request code.
			AttributeViewActivity_.intent(activity).taskId(task.localId).attributes(attributes.toArray(new String[] {})).invokeCallback(future != null).startForResult(level);
		} else if (future != null) {
            future.complete(true);
		}
	}
		
	/**
	 * Completes pFuture with the chosen username, with null when the chooser is cancelled, or
	 * exceptionally when the user list can't be read.
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void queryUser(FragmentActivity activity, final CompletableFuture<String> pFuture, int titleID) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(titleID);
        // Items are added in the data source's list order, so a checked position maps straight
        // back to a username.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
       

		List<User> list;
		try {
			// The list is read before the dialog is built; on IOException the future fails and no
			// dialog appears.
			list = mUserDataSource.list();
		} catch (IOException e) {
			Log.e(TAG, "Error getting user list", e);
            pFuture.completeExceptionally(e);
			return;
		}

		for (User user : list) {
			arrayAdapter.add(user.username);
		}

        builder.setPositiveButton(android.R.string.ok,
                                 new DialogInterface.OnClickListener() {

                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 // Position 0 is pre-checked by setSingleChoiceItems, so OK on a
                                 // non-empty list yields a name; with an empty list getItem throws
                                 // and the future completes exceptionally instead.
                                 int position =((AlertDialog) dialog).getListView().getCheckedItemPosition();

                                 try {
                                	 pFuture.complete(arrayAdapter.getItem(position));
                                 } catch (Exception e) {
                                	 pFuture.completeExceptionally(e);
                                 }
                                 dialog.dismiss();
                             }
                         });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A chooser closed without OK completes with no user.
                pFuture.complete(null);
            }
        });
        // A null listener is enough because the choice is read from the list view only when OK is
        // pressed.
        builder.setSingleChoiceItems(arrayAdapter, 0, null);
        builder.show();
        Utils.hideSoftKeyboard(activity);
        
	}

    /**
     * Volatile because setNewTarget clears it on a background thread while the group callback
     * polls it on another thread.
     */
    private volatile boolean loading = false;

    /**
     * Runs on a background thread. The first object of the set gives the id used to look up task
     * objects, and the first of those becomes the task's only target.
     */
    @Background
    public void setNewTarget(Task task, Set<MapObject> target){
        loading = true;
        try {
        List<TaskObject> taskObjects = mTaskDataSource.getTaskObjects(task, Integer.valueOf(target.iterator().next().id));
        // E.g. if the first TaskObject has id 42, the target id list becomes ["42"].
        task.setTargetId(Collections.singletonList(taskObjects.get(0).id.toString()));
        task.setTarget(taskObjects);
        // A save failure is only logged, so the waiting caller still proceeds as if the target
        // were stored.
        try {
            mTaskDataSource.save(task);
        } catch (Exception e){
            Log.e(TAG, "Error saving task.", e);
        }
        } finally {
            // Cleared in finally so that a failed lookup or parse still ends the polling loop in
            // queryTarget.
            loading = false;
        }
    }

	public void queryTarget(final Task pTask, FragmentActivity activity, final CompletableFuture<Boolean> pFuture, int titleID) {
        final List<String> targetId = pTask.getTargetId();
        if(targetId != null && !targetId.isEmpty()){
            try {
                // Only the first stored target id is used as the preselection; a read error
                // completes the future with false before any chooser opens.
                mSelectedTargets = Collections.singleton(mMapObjectDataSource.getByObjectId(Integer.valueOf(targetId.get(0))));
            } catch (IOException e) {
                Log.e(TAG, "Error getting selected targets.", e);
                pFuture.complete(false);
                return;
            }
        }else{
            mSelectedTargets = Collections.emptySet();
        }
        GroupManager groupManager = GroupManager_.getInstance_(activity);
        groupManager.setMode(1);
        // The group manager is registered as loader callbacks under loader id 0 before groups are
        // fetched.
        activity.getSupportLoaderManager().initLoader(0,null, groupManager);
        groupManager.fetchGroups(new GroupManager.Callback() {

			@Override
			public void processStop() {
			}

			@Override
			public void processStart() {
			}

			@Override
			public void success(Set<MapObject> mapObjects) {
				mSelectedTargets = mapObjects;
				if(!mapObjects.isEmpty()){
                    // Set before the background call is queued; otherwise the loop below could
                    // read false and exit before setNewTarget even starts.
                    loading = true;
                    setNewTarget(pTask, mapObjects);
                    // Polls every 200 ms until the background save clears the flag, so the event
                    // and the future follow the stored target. An interruption is logged and the
                    // interrupt flag is restored.
                    while (loading) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "InterruptedException", e);
                            Thread.currentThread().interrupt();
                        }
                    }
                }
				// Posted even for an empty selection, and the future then completes with true.
				EventBus.getDefault().post(new ObjectsSelectetedEvent(mapObjects));
                pFuture.complete(true);
			}
			
			@Override
			public void failed(String msg) {		
				// A failed fetch reports false without touching the stored target.
				pFuture.complete(false);
			}
		}, mSelectedTargets, R.string.kdl_transporter_choose_target);

	}
	
	/**
	 * Not cancelable, so only Yes or No can complete the future.
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void confirmAddNewSubtask(Activity activity, Task task,  final CompletableFuture<Boolean> future){
		if(activity != null && !activity.isFinishing()){
			dialog = new AlertDialog.Builder(activity)
				.setTitle(Html.fromHtml(mTemplater.getName(task)))
				.setMessage(R.string.task_add_new_subtask)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new TrueOnClickListener(future))
				.setNegativeButton(R.string.no, new FalseOnClickListener(future))
				.create();
		
			dialog.show();
		}else if(future != null){
            future.complete(true);
		}
	}
	
	/**
	 * Delegates entirely; how the future completes is decided by the unit quantity dialog.
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void askForUnits(Activity activity, Task task,  final CompletableFuture<Boolean> future){
		mTaskUnitQuantityDialog.askForUnits(activity, task, future);
	}
	
	/**
	 * The help text is passed on to the attribute dialog's askForUnits.
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void askForAttribute(Activity activity, Task task,  final CompletableFuture<Boolean> future, String help){
		mTaskAskAttributeDialog.askForUnits(activity, task, future, help);
	}
	
	/**
	 * Only the unit quantity dialog is closed besides the stored dialog.
	 */
	public void closeDialogs(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		
		mTaskUnitQuantityDialog.closeDialogs();
	}
	
	@UiThread
	public void askForPicture(Activity activity, Task task,  final CompletableFuture<Boolean> future){
        Wrapper wrapper = new Wrapper(future);
		ObjectCache.getInstance().putObject(PhotoInvisibleActivity.CALLBACK, wrapper);
		
		PhotoInvisibleActivity_.intent(activity).taskId(task.localId).start();
	}
	
	@UiThread
	public void askForSignature(Activity activity, Task task,  final CompletableFuture<Boolean> future){
        // Same handoff as for photos, keyed by InvoiceActivity.CALLBACK.
        Wrapper wrapper = new Wrapper(future);
		ObjectCache.getInstance().putObject(InvoiceActivity.CALLBACK, wrapper);
		
		InvoiceActivity_.intent(activity).taskId(task.localId).start();
	}
	
	/**
	 * The caller's message is shown as plain text, and the dialog is not cancelable, so Yes or No
	 * must be chosen.
	 */
	@UiThread
	public void askForConfirmForMissingRFID(Activity activity, Task task, String message,  final CompletableFuture<Boolean> future) {
		if(activity != null && !activity.isFinishing()){
			dialog = new AlertDialog.Builder(activity)
				.setTitle(Html.fromHtml(mTemplater.getName(task)))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new TrueOnClickListener(future))
				.setNegativeButton(R.string.no, new FalseOnClickListener(future))
				.create();
		
			dialog.show();
		}else if(future != null){
            future.complete(true);
		}
	}

    /**
     * Holds exactly one of a callback or a future, the other being null; a click reports true to
     * whichever is set, and does nothing if both are null.
     */
    private static final class TrueOnClickListener implements DialogInterface.OnClickListener {
        private final Callback<Boolean> mCallback;
        private final CompletableFuture<Boolean> mFuture;

        public TrueOnClickListener(Callback<Boolean> callback) {
            mCallback = callback;
            mFuture = null;
        }

        public TrueOnClickListener(CompletableFuture<Boolean> completableFuture) {
            mFuture = completableFuture;
            mCallback = null;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mCallback != null) {
                mCallback.onCallback(true);
            }
            if (mFuture != null) {
                mFuture.complete(true);
            }
        }
    };

    /**
     * Mirror of TrueOnClickListener, reporting false.
     */
    private static final class FalseOnClickListener implements DialogInterface.OnClickListener {
        private final Callback<Boolean> mCallback;
        private final CompletableFuture<Boolean> mFuture;

        public FalseOnClickListener(Callback<Boolean> callback) {
            mCallback = callback;
            mFuture = null;
        }

        public FalseOnClickListener(CompletableFuture<Boolean> completableFuture) {
            mFuture = completableFuture;
            mCallback = null;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (mCallback != null) {
                mCallback.onCallback(false);
            }
            if (mFuture != null) {
                mFuture.complete(false);
            }

        }
    }
    ;

    /**
     * Forwards complete to the wrapped future and drops itself from the static registry; the
     * Wrapper's own future state is never completed, so results are observed only through the
     * wrapped future.
     */
    private static class Wrapper extends CompletableFuture<Boolean> {
        /**
         * Keeps each Wrapper reachable until complete is called; a new Wrapper with the same key
         * replaces the earlier entry.
         */
        private static final Map<String, Wrapper> sCallback = new HashMap<String, Wrapper>();
        private final CompletableFuture<Boolean> mCallback;
        private final String mKey;

        public Wrapper(CompletableFuture<Boolean> callback) {
            // Picture and signature wrappers share the key "WRAPPER" in this registry.
            this(callback, "WRAPPER");
        }

        public Wrapper(CompletableFuture<Boolean> callback, String uuid) {
            mCallback = callback;
            mKey = uuid;
            sCallback.put(uuid, this);
        }

        @Override
        public boolean complete(Boolean value) {
            sCallback.remove(mKey);
            // Returns false when the wrapped future was already completed.
            return mCallback.complete(value);
        }
    }
}
