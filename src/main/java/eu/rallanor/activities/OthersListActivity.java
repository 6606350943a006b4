/*
 * Shows other users' entries in an expandable list, loaded on a background thread with the
 * logged-in user's name and password. The show-on-map and show-route buttons pass the checked
 * entries to the map tab through its static handler. If no user is logged in, the screen closes
 * and posts a logout event. The list reloads on every resume, and back posts a tab-selection
 * event.
 */
package eu.rallanor.activities;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Message;

import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.adapters.OthersListAdapter;
import eu.rallanor.dao.User;
import eu.rallanor.data.Other;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.events.TabSelectionEvent;
import eu.rallanor.managers.UserManager;
import eu.rallanor.utils.MapPostDataLoader;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.xmlpull.v1.XmlPullParserException;

@EActivity(R.layout.car_list)
public class OthersListActivity extends ExpandableListActivity {

	@Bean OthersListAdapter mAdapter;
	@Bean UserManager mUserManager;
	@Bean MapPostDataLoader mLoader;
	/**
	 * Weak reference to the last error dialog, handed to DialogUtils.destroy in onDestroy.
	 */
	private WeakReference<Dialog> mDialog;
	
	@Click(R.id.invites)
	void onInvitesClick(){		
		InviteActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
	}
	
	@Click(R.id.show_on_map)
	void onShowOnMapClick(){
		if(mAdapter.getCheckedCheckBoxes().size() > 0){
			sendToMapTab(0);	
		}
	}
	
	@Click(R.id.show_route)
	void onShowRouteClick(){
		if(mAdapter.getCheckedCheckBoxes().size() > 0){
			sendToMapTab(1);	
		}
	}		
	
	/**
	 * Both this and onResume call getAllCars, so on first start the list is loaded twice.
	 */
	@AfterViews
	void init(){
		getAllCars();
	}
	
	@Background
	void getAllCars() {
		try {
			User user = mUserManager.getLoggedInUser();
			if(user != null){
				List<Other> others = mLoader.getOthers(user.getUsername(), user.getPlainPassword());
				showCars(others);
			} else {
				doFinish();
				EventBus.getDefault().post(new LogoutEvent());
			}
		} catch (IOException e) {
			// IOException and XmlPullParserException both end here with the exception message, and
			// the adapter is left unchanged.
			showError(e.getMessage());
			
		} catch (XmlPullParserException e) {
			showError(e.getMessage());
		}
	}
	
	@UiThread
	void showError(String message) {
		// The background load can finish after doFinish or after the user leaves, so no dialog is
		// shown on a closing activity.
		if(!isFinishing()){
			mDialog = new WeakReference<Dialog>(DialogUtils.showErrorDialog(this, message));
		}
	}	
	
	@UiThread
	void doFinish() {
		finish();
	}	
	
	@UiThread
	void showCars(List<Other> cars) {
		mAdapter.setCars(cars);
		setListAdapter(mAdapter);
	}		

	@Override
	protected void onResume() {
		super.onResume();
		getAllCars();
	}
	
	public void onBackPressed() {
		// Posts -1 as the tab index and does not call super, so back never finishes this activity
		// by itself.
		EventBus.getDefault().post(new TabSelectionEvent(-1));
	}

	@Override
	protected void onDestroy() {
		DialogUtils.destroy(mDialog);
		super.onDestroy();
	}
	
	/**
	 * pTab becomes msg.what: 0 from show-on-map, 1 from show-route. The checked items are copied
	 * into a new ArrayList under MapTab.KEY_OTHERS. If the map tab has no handler, the message is
	 * dropped.
	 */
	void sendToMapTab(int pTab) {
		Intent intent = new Intent();
		List<Other> others = Lists.newArrayList(mAdapter.getCheckedCheckBoxes());
		intent.putParcelableArrayListExtra(MapTab.KEY_OTHERS, (ArrayList) others);
		Message msg = Message.obtain();
		msg.obj = intent;
		msg.what = pTab;		
		if (MapTab.showOnMapHandler != null) {
			MapTab.showOnMapHandler.sendMessage(msg);
		}
		
	}
	
}
