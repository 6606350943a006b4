/*
 * Shows the devices joined with the logged-in user and opens a message screen for the tapped one.
 * The list is reloaded on every resume and on each NewMessageEvent while the activity is in the
 * foreground. EventBus registration is made in onResume and dropped in onPause. Loading runs off
 * the main thread in getJoinedDevicesAsync, and its result goes to fillJoinedDevices, which either
 * refills the adapter or shows the server's error text. The annotated fields and methods are wired
 * by the subclass RecepientsActivity_.
 */
package eu.rallanor.messaging.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.dao.User;
import eu.rallanor.data.Recepient;
import eu.rallanor.events.TabSelectionEvent;
import eu.rallanor.json.response.GetJoinedDevicesJsonResponse;
import eu.rallanor.managers.UserManager;
import eu.rallanor.messaging.adapters.RecepientsListAdapter;
import eu.rallanor.messaging.events.NewMessageEvent;
import eu.rallanor.utils.MapPostDataLoader;

import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

@EActivity
public class RecepientsActivity extends ListActivity {

    private static final String          KEY_RECEPIENTS = RecepientsActivity.class.getName()
                                                                + "_RECEPIENTS";

    private static final String          TAG            = "Recepients";

    /**
     * These package-private fields are filled by the subclass before onCreate runs, so they can be
     * used from onCreate onward.
     */
    @StringRes(android.R.string.ok)
    String                               ok;

    @StringRes(R.string.error)
    String                               error;

    @StringRes(R.string.server)
    String                               server;

    @Bean
    RecepientsListAdapter                mRecepientsListAdapter;

    @Bean
    UserManager                          mUserManager;

    @SystemService
    NotificationManager                  notificationManager;

    @Bean
    MapPostDataLoader                    dataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getListView().setDividerHeight(0);
        getListView().setBackgroundColor(getResources().getColor(R.color.start_background));
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with registering in onResume, so the activity is never
        // registered twice and gets no events while paused.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * EventBus delivers this on the main thread because of the method name. Any new message
     * triggers a full reload rather than an incremental update.
     */
    public void onEventMainThread(NewMessageEvent event) {
        getJoinedDevicesAsync();
    }

    @AfterViews
    void init() {
        // Runs once the list view exists, after the content view is set.
        setListAdapter(mRecepientsListAdapter);
    }

    @ItemClick(android.R.id.list)
    void onItemClick(int i) {
        // The click position is used directly as the adapter index, which holds because the list
        // has no header views.
        Recepient recepient = mRecepientsListAdapter.getItem(i);

        // The unread count is passed along so the message screen knows about unseen messages.
        UserMessageActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .caption(recepient.caption).other_id(recepient.deviceID)
                .new_messages(recepient.newMessages)
                .start();
    }

    @Override
    public void onBackPressed() {
       // super is not called, so back does not finish this activity. A tab event with -1 is posted
       // for whatever listens.
       EventBus.getDefault().post(new TabSelectionEvent(-1));
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // new message notification
        notificationManager.cancel(3);

        getJoinedDevicesAsync();
    }

    @Background
    void getJoinedDevicesAsync() {
        // With no logged-in user nothing is fetched and the list keeps its old rows.
        User user = mUserManager.getLoggedInUser();
        if (user != null) {
            try {
                GetJoinedDevicesJsonResponse response = dataLoader.getJoinedDevices(
                        String.valueOf(user.getUserId()), user.getDeviceId());
                // This call is made from the background thread. The subclass reposts it to the UI
                // thread.
                fillJoinedDevices(response);
            } catch (IOException e) {
                // A network failure is only logged. The user sees no dialog and the list stays
                // unchanged.
                Log.e(TAG, "Error", e);
            }
        }

    }

    @UiThread
    void fillJoinedDevices(GetJoinedDevicesJsonResponse response) {
        // Status 1 means success. Any other status shows response.text in an error dialog instead.
        if (response.status == 1) {
            // Change notifications are suspended so that clearing and re-adding every row causes a
            // single redraw, done in the notifyDataSetChanged call below.
            mRecepientsListAdapter.setNotifyOnChange(false);
            mRecepientsListAdapter.clear();

            for (Recepient recepient : response.joinedDevices) {
                mRecepientsListAdapter.add(recepient);
            }

            mRecepientsListAdapter.setNotifyOnChange(true);
            mRecepientsListAdapter.notifyDataSetChanged();

        } else {
            // The result may arrive after the activity began closing, and showing a dialog then
            // would fail.
            if (!isFinishing()) {
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage(response.text)
                        .setTitle(error).setPositiveButton(ok, null).create();
                dialog.show();
            }
        }
    }
}
