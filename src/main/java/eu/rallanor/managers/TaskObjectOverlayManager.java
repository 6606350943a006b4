/*
 * Draws task objects (routes, plain objects and targets) onto the map through one overlay, and
 * lets the user move an object. Tapping an object shows its task name as a toast. When moving is
 * allowed and the object is not yet precised, the tap instead opens a two-item dialog: use the
 * sticky Location from the default EventBus, or wait for the next MapTappedEvent, with the waiting
 * object held in mWaitObject. Either choice writes new coordinates into the object's GeoJSON Point
 * and shows a persistent confirmation crouton; only a click on that crouton saves through
 * TaskDataSource. setMapManager must be called before drawObjects or any dialog, because the
 * context and the map both come from the map manager.
 */
package eu.rallanor.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.google.common.collect.Iterables;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.events.ObjectMoveCroutonVisibleEvent;
import eu.rallanor.map.MapManager;
import eu.rallanor.map.event.MapTappedEvent;
import eu.rallanor.map.overlays.TaskObjectOverlay;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.Utils;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.geojson.Point;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

@EBean(scope = EBean.Scope.Singleton)
public class TaskObjectOverlayManager  {
	private static final String TAG = "TaskObjectOverlayManager";

	@Bean
	TaskTemplateGenerator mTaskNameGenerator;

	@Bean
	TaskDataSource mTaskDataSource;

	@Bean
	UserSettingsManager mUserSettingsManager;

	@Pref
	MapPostPref_ mPrefs;

	private TaskObjectOverlay mOverlay;
	private MapManager mMapManager;
	
	@Bean
	EventBusProxy mEventBus;
	
	@Bean
	UserManager mUserManager;

	/**
	 * The object waiting for the user's next map tap. While it is non-null, taps on objects are
	 * ignored and the next MapTappedEvent moves this object.
	 */
	private TaskObject mWaitObject = null;

	private TaskObjectOverlay.TaskObjectClickListener mTaskObjectClickListener = new TaskObjectOverlay.TaskObjectClickListener() {

		@Override
		public void onObjectClick(final TaskObject object) {
			// A pending tap-to-place move is never replaced by another object click; the click
			// does nothing until the map tap arrives.
			if(mWaitObject == null) {
				// Objects without a task have no name to show, so the click is dropped.
				if(object.task == null) {
					return;
				}
				// The dialog opens when moving is allowed and the object either has no precised
				// key or is not yet precised. For example, if moving is allowed and the key is
				// present and already precised, the name toast shows instead.
				if(allowMoveObjects() && (!object.haveLocationPrecisedKey() || !locationPrecised(object))) {
					showObjectPrecisionDialog(object);
				} else {
					Toast.makeText(getContext(), Html.fromHtml(mTaskNameGenerator.getName(object.task)), Toast.LENGTH_LONG).show();
				}
			}
		}

        private boolean locationPrecised(final TaskObject object) {
            return object.locationPrecised();
        }

        private boolean allowMoveObjects() {
            // The setting is read again on every click, so a change applies at once; any nonzero
            // value allows moving.
            return mUserSettingsManager.getCurrentUserSettings().userSettings.programSettings.allowMoveObjects != 0;
        }

	};

	public TaskObjectOverlayManager() {
		// Registers with the default EventBus, not the mEventBus proxy, so onEventMainThread
		// receives MapTappedEvent. Because this happens in the constructor, the singleton listens
		// for its whole lifetime.
		EventBus.getDefault().register(this);
	}

	protected void showObjectPrecisionDialog(final TaskObject pObject) {
		// Removes any crouton still on screen, such as an earlier unsaved move confirmation,
		// before a new move is offered.
		Crouton.cancelAllCroutons();
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(Html.fromHtml(mTaskNameGenerator.getName(pObject.task)));
		builder.setItems(R.array.object_set_location, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {

				// Index 0 of the object_set_location array means the current position and index 1
				// means a map tap; any other index does nothing, so the array order must match.
				switch (which) {
				case 0:
					setToMyLocation(pObject);
					break;
				case 1:
					setToUserClickLocation(pObject);
					break;
				}
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	private Context getContext() {
		// The context comes from the map view, so a map manager with a map must already be set.
		// showConfirmationCrouton casts this context to Activity.
		return mMapManager.getMap().getContext();
	}

	public void onEventMainThread(final MapTappedEvent event) {

		// Acts only when setToUserClickLocation has armed the wait. The field is reset after one
		// use, so only the first tap moves the object.
		if (mWaitObject != null) {
			setObjectLocation(mWaitObject, event.getPoint());
			mWaitObject = null;
		}
	}

	protected void setToUserClickLocation(final TaskObject mWaitObject) {
		// The parameter shadows the field, so the explicit this is needed to arm tap mode.
		this.mWaitObject = mWaitObject;
		Toast.makeText(getContext(), R.string.click_on_map, Toast.LENGTH_LONG).show();
	}

	protected void setToMyLocation(final TaskObject object) {
		// Uses the last sticky Location posted on the default EventBus; if none has been posted
		// yet, nothing happens and no message is shown.
		final Location location = EventBus.getDefault().getStickyEvent(Location.class);

		if (location != null) {
			setObjectLocation(object, Utils.convert(location));
		}
	}

	@UiThread
	protected void setObjectLocation(final TaskObject object, final GeoPoint point) {
		((Point) object.getGeoJSON()).setCoordinates(Utils.toLLA(point));
		Log.v(TAG,"Setting new coordinates: " + ((Point) object.getGeoJSON()).getCoordinates());

		showConfirmationCrouton(object);
	}

	@UiThread
	void showConfirmationCrouton(final TaskObject pObject) {
		// Redraws first so the marker already sits at its new coordinates while the user decides.
		mMapManager.invalidate();
		Crouton.cancelAllCroutons();
		final Style croutonStyle = new Style.Builder(Style.CONFIRM).setGravity(Gravity.CENTER_HORIZONTAL)
				.setHeight(100).setTextSize(20).build();
		final Crouton crouton = Crouton.makeText((Activity) getContext(), R.string.object_moved, croutonStyle);
		// A duration of -1 keeps the crouton on screen until it is hidden explicitly, here after a
		// successful save click.
		final Configuration config = new Configuration.Builder().setDuration(-1).build();

		crouton.setConfiguration(config).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Saving the object, and its task when the task becomes precised, happens only on
				// this click. Failures are logged, and the crouton stays up so the move can be retried.
				try {
					Task task = null;

					// Only objects that carry the precised key get marked precised; their task, if
					// any, is marked too and then saved after the object.
					if (pObject.haveLocationPrecisedKey()) {
						pObject.setLocationPrecised();
						task = pObject.task;
						if(task != null) {
							task.setLocationPrecised();
						}
					}
					mTaskDataSource.save(pObject);
					if(task != null) {
						mTaskDataSource.save(task);
					}
				} catch (final Exception e) {
					Log.e(TAG, "Error", e);
					return;
				}
				Toast.makeText(getContext(), R.string.object_saved, Toast.LENGTH_SHORT).show();
				mMapManager.invalidate();
				Crouton.hide(crouton);

				// Posted as sticky, so subscribers that register later also learn that the
				// confirmation is gone.
				mEventBus.postSticky(new ObjectMoveCroutonVisibleEvent(false));

			}
		});
		crouton.show();

		// Stays sticky as true until a successful save posts false.
		mEventBus.postSticky(new ObjectMoveCroutonVisibleEvent(true));
	}
	
	
	public MapManager getMapManager() {
		return mMapManager;
	}

	public void setMapManager(final MapManager mapManager) {
		mMapManager = mapManager;
		// A pending tap wait belonged to the previous map, so it is dropped.
		mWaitObject = null;
	}
	
	public void clear() {
		// Works when no overlay is shown or no map manager is set. It detaches and empties the
		// overlay, redraws, and always drops any pending tap wait.
		if (mOverlay != null) {
			if (mMapManager != null) {
				mMapManager.removeOverlay(mOverlay);				
			}
			mOverlay.clear();
			mOverlay = null;
			if (mMapManager != null) {
				mMapManager.invalidate();
			}
		}
		mWaitObject = null;
	}
	
	public void addRoutes(List<TaskObject> pRoutes) {
		// Appends only to an overlay that drawObjects already built. With no overlay, or a null
		// list, the call does nothing, and the map is not redrawn here.
		if(mOverlay != null) {
			if(pRoutes != null) {
				for (TaskObject object : pRoutes) {
					mOverlay.addRoute(object);
				}
			}
		}		
	}
	
	public void addTargets(List<TaskObject> pTargets) {
		if(mOverlay != null) {
			if(pTargets != null) {
				for (TaskObject object : pTargets) {
					mOverlay.addTarget(object);
				}
			}

		}		
	}
	
	public void drawObjects(final List<TaskObject> targets, final List<TaskObject> routes, final List<TaskObject> objects, boolean pCenterMap) {
		// Each call starts from clear, so it replaces whatever was drawn before instead of adding
		// to it.
		clear();

		// The map manager must be set. If it returns a null map, the old overlay is still cleared
		// and nothing new is drawn.
		final MapView map = mMapManager.getMap();

		if (map != null) {
			mOverlay = new TaskObjectOverlay(map);

			mOverlay.addTaskObjectClickListener(mTaskObjectClickListener);

			// Routes are added first, then plain objects, then targets. Unlike addRoutes, these
			// lists must not be null.
			for (final TaskObject object : routes) {
				mOverlay.addRoute(object);
			}
			
			for (final TaskObject object : objects) {
				mOverlay.add(object);
			}

			for (final TaskObject object : targets) {
				mOverlay.addTarget(object);
			}

			mMapManager.addOverlay(mOverlay);
			mMapManager.invalidate();
			
			if (pCenterMap) {
				// Centering turns off follow-user so the view stays on the objects. If all three
				// lists are empty, the method stops after that, with no zoom.
				mMapManager.setFollowUser(false);
				if(objects.isEmpty() && routes.isEmpty() && targets.isEmpty()) {
					return;
				}
				// The bounding box spans the geometries of all three lists. Users for whom
				// isKlasDeil is true get zoomNotTooCloseTo; all others get zoomTo.
				if(mUserManager.isKlasDeil()) {								
					mMapManager.zoomNotTooCloseTo(Utils.toBoundingBox(Iterables.transform(Iterables.concat(objects,routes,targets), TaskObject.GEO_JSON_OBJECT_EXTRACTOR)));
				} else {
					mMapManager.zoomTo(Utils.toBoundingBox(Iterables.transform(Iterables.concat(objects,routes,targets), TaskObject.GEO_JSON_OBJECT_EXTRACTOR)));
				}
			}



		}
	}
	/**
	 * @return true when TaskObjects are currently being displayed
	 */
	public boolean isShowingObjects() {
		return mOverlay != null;
	}

}
