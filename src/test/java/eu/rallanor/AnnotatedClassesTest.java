package eu.rallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.ListActivity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.greenrobot.event.EventBus;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.activities.MenuTabActivity_;
import eu.rallanor.activities.ObjectBrowser_;
import eu.rallanor.activities.OpenMappostPopupActivity_;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.decorators.OkDialogFragment_;
import eu.rallanor.dialogs.DatePickerFragment;
import eu.rallanor.dialogs.DatePickerFragment_;
import eu.rallanor.dialogs.DateTimePickerDialogFragment_;
import eu.rallanor.dialogs.FullTimePickerFragment;
import eu.rallanor.dialogs.FullTimePickerFragment_;
import eu.rallanor.dialogs.ObjectInfoDialogFragment_;
import eu.rallanor.objects.data.PointMapObject;
import eu.rallanor.objects.tracking.StatusTrackingService_;
import eu.rallanor.rfid.service.RFIDFileObserverService_;
import eu.rallanor.service.ForceSyncService_;
import eu.rallanor.task.TaskActivity_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.fragments.ObjectPhotoAct_;
import eu.rallanor.task.fragments.TaskDetailsFragment;
import eu.rallanor.task.fragments.TaskDetailsFragment_;
import eu.rallanor.task.fragments.TaskPhotoFragment;
import eu.rallanor.task.fragments.TaskPhotoFragment_;
import eu.rallanor.task.sync.TaskSyncService;
import eu.rallanor.task.sync.TaskSync_;

import hirondelle.date4j.DateTime;

/**
 * The AndroidAnnotations services, dialogs and screens no job test reaches, each started through
 * its `_` intent or builder as its callers start it.
 */
public class AnnotatedClassesTest extends AppTestSupport {

    @Test
    public void servicesStartedAtLoginDoTheirWork() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent);
        ServiceController<?> sync = start(started, ForceSyncService_.class);
        ServiceController<?> status = start(started, StatusTrackingService_.class);
        ServiceController<?> rfid = start(started, RFIDFileObserverService_.class);

        Account account = AccountManager_.getInstance_(app).getAccounts().get(0);
        for (int i = 0; i < 50 && !ContentResolver.getSyncAutomatically(account, "eu.rallanor.settings"); i++)
            settle();
        assertTrue(ContentResolver.getSyncAutomatically(account, "eu.rallanor.settings"));
        assertTrue(EventBus.getDefault().isRegistered(status.get()));
        assertTrue(EventBus.getDefault().isRegistered(rfid.get()));
        sync.destroy();
        status.destroy();
        rfid.destroy();
    }

    /** Starts the service the app asked for, from the app's own intent. */
    private static ServiceController<?> start(List<Intent> pStarted, Class<? extends Service> pService) {
        for (Intent intent : pStarted) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(pService.getName()))
                return Robolectric.buildService(pService, intent).create().startCommand(0, 1);
        }
        throw new AssertionError("The app did not start " + pService.getName());
    }

    @Test
    public void dialogsShowTheirScreens() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        DatePickerFragment date = DatePickerFragment_.builder().build();
        date.setDate(Calendar.getInstance());
        show(host, date);
        FullTimePickerFragment time = FullTimePickerFragment_.builder().build();
        time.setDate(new DateTime("2024-03-05 08:15:30"));
        show(host, time);
        show(host, DateTimePickerDialogFragment_.builder().build());
        PointMapObject object = new PointMapObject();
        object.name = "Bin at Valdemara iela 5";
        object.extraFields.put("Status", "Full");
        show(host, ObjectInfoDialogFragment_.builder().mapObject(object).build());
        show(host, OkDialogFragment_.builder().title("Warning").message("Code not found").build());
    }

    private static void show(FragmentActivity pHost, DialogFragment pDialog) throws Exception {
        pDialog.show(pHost.getSupportFragmentManager(), pDialog.getClass().getName());
        settle();
        assertTrue(pDialog.getClass().getName(), pDialog.getDialog().isShowing());
        pDialog.dismiss();
    }

    @Test
    public void screensReachTheirViews() throws Exception {
        assertNotNull(login(USER, PASSWORD));

        ListActivity menu = Robolectric.buildActivity(MenuTabActivity_.class, MenuTabActivity_.intent(app).get()).setup().get();
        assertTrue(menu.getListAdapter().getCount() > 0);

        ListActivity objects = Robolectric.buildActivity(ObjectBrowser_.class, new Intent(app, ObjectBrowser_.class)).setup().get();
        settle();
        assertNotNull(objects.getListView().getAdapter());

        while (shadowOf(app).getNextStartedActivity() != null) {
            // only the popup's own start counts below
        }
        Activity popup = Robolectric.buildActivity(OpenMappostPopupActivity_.class,
                OpenMappostPopupActivity_.intent(app).flags(Intent.FLAG_ACTIVITY_NEW_TASK).get()).setup().get();
        ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals(TabLayoutActivity_.class.getName(), nextActivity(10).getComponent().getClassName());

        Activity photos = Robolectric.buildActivity(ObjectPhotoAct_.class,
                ObjectPhotoAct_.intent(app).object(501).taskId(4).get()).setup().get();
        assertNotNull(((ViewPager) photos.findViewById(R.id.gallery_item)).getAdapter());
    }

    @Test
    public void taskFragmentsShowTheTask() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 60);
        // the full download, as a pull to refresh asks for it
        TaskSync_.getInstance_(app).sync(false, true);
        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 10);
        long task = TaskDataSource_.getInstance_(app).getByTaskId(101).localId;
        TaskActivity_ tasks = Robolectric.buildActivity(TaskActivity_.class).setup().get();

        // as TaskActivity.openDetails and TaskDetailsFragment's photo button do
        tasks.switchTo(TaskDetailsFragment_.builder().taskId(task).photo(false).build(), TaskDetailsFragment.TAG, true);
        settle();
        assertEquals("Two boxes, ring the bell", ((TextView) tasks.findViewById(R.id.description)).getText().toString());
        tasks.switchTo(TaskPhotoFragment_.builder().taskId(task).build(), TaskPhotoFragment.TAG, true);
        settle();
        assertNotNull(((ViewPager) tasks.findViewById(R.id.gallery_item)).getAdapter());
    }
}
