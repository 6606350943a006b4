package eu.rallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Every layout inflates with the app's theme and holds the ids its class binds, of the types it
 * casts them to; every screen of the manifest opens after a login without a resource fault.
 */
public class ResourcesTest extends AppTestSupport {

    /** AndroidAnnotations classes and their layouts: their own onViewChanged binds the ids. */
    private static final Object[][] BOUND = {
            {"eu.rallanor.activities.Start_", R.layout.activity_start},
            {"eu.rallanor.activities.TabLayoutActivity_", R.layout.tab_host},
            {"eu.rallanor.activities.MapTab_", R.layout.map_tab},
            {"eu.rallanor.activities.MapActivity_", R.layout.map},
            {"eu.rallanor.activities.ProfileActivity_", R.layout.profile},
            {"eu.rallanor.activities.NewAccount_", R.layout.new_account},
            {"eu.rallanor.activities.EditObjectActivity_", R.layout.add_object_info},
            {"eu.rallanor.activities.OthersListActivity_", R.layout.car_list},
            {"eu.rallanor.activities.InviteActivity_", R.layout.invitations},
            {"eu.rallanor.activities.FullScreenImage_", R.layout.fullscreen_image},
            {"eu.rallanor.map.offline.DownloadMaps_", R.layout.activity_download_map},
            {"eu.rallanor.filebrowser.FileBrowser_", R.layout.browser},
            {"eu.rallanor.filebrowser.adapter.FileListItem_", R.layout.object_file_list_child},
            {"eu.rallanor.task.TaskActivity_", R.layout.tasks},
            {"eu.rallanor.task.ObjectAttributeViewActivity_", R.layout.object_create_edit},
            {"eu.rallanor.task.invoice.InvoiceActivity_", R.layout.task_invoice},
            {"eu.rallanor.task.fragments.ObjectPhotoAct_", R.layout.task_photos},
            {"eu.rallanor.task.fragments.TaskPhotoFragment_", R.layout.task_photos},
            {"eu.rallanor.task.fragments.TaskEditFragment_", R.layout.task_edit_fragment},
            {"eu.rallanor.task.fragments.TaskEditDetailsFragment_", R.layout.task_edit2},
            {"eu.rallanor.task.fragments.TaskDetailsFragment_", R.layout.task_details},
            {"eu.rallanor.task.unit.view.TaskUnitQuantityView_", R.layout.task_unit},
            {"eu.rallanor.task.view.CleanRTaskListItem_", R.layout.task_list_item_cleanr},
            {"eu.rallanor.task.view.TaskStatusView_", R.layout.task_status_control},
            {"eu.rallanor.search.activity.SearchActivity_", R.layout.search},
            {"eu.rallanor.messaging.activities.UserMessageActivity_", R.layout.messages},
            {"eu.rallanor.messaging.activities.ServerMessageActivity_", R.layout.messages},
            {"eu.rallanor.messaging.views.RecepientListItem_", R.layout.recepients_list_element},
            {"eu.rallanor.messaging.views.server.ServerIncomingMessageView_", R.layout.incoming_message},
            {"eu.rallanor.messaging.views.server.ServerOutgoingMessageView_", R.layout.outgoing_message},
            {"eu.rallanor.messaging.views.user.IncomingUserMessageView_", R.layout.incoming_message},
            {"eu.rallanor.messaging.views.user.OutgoingUserMessageView_", R.layout.outgoing_message},
            {"eu.rallanor.view.OtherGroupListView_", R.layout.list_group},
            {"eu.rallanor.view.OtherChildListView_", R.layout.list_child},
            {"eu.rallanor.view.RangeSeekView_", R.layout.range_seek_view},
            {"eu.rallanor.view.AboutView_", R.layout.about},
            {"eu.rallanor.fragments.ObjectSelectionFragment_", R.layout.object_select},
            {"eu.rallanor.fragments.MapFragment_", R.layout.map_fragment},
            {"eu.rallanor.groups.GroupListView_", R.layout.group_list},
            {"eu.rallanor.groups.GroupListItem_", R.layout.group_item_select},
    };

    /** Layouts the code inflates itself: layout, then id and the type it is cast to (id 0: the root). */
    private static final Object[][] LOOKED_UP = {
            {R.layout.bonuspack_bubble, R.id.bubble_moreinfo, Button.class, R.id.bubble_title, TextView.class,
                    R.id.bubble_description, TextView.class, R.id.bubble_subdescription, TextView.class,
                    R.id.bubble_image, ImageView.class},
            {R.layout.bookmarks, android.R.id.list, ListView.class},
            {R.layout.contact_email_item, R.id.contact_name, TextView.class, R.id.contact_email, TextView.class,
                    R.id.checkbox, CheckBox.class},
            {R.layout.contacts, R.id.list, ListView.class, R.id.progressBar, ProgressBar.class, R.id.done, Button.class,
                    R.id.cancel, Button.class},
            {R.layout.dialog, R.id.answer, TextView.class, R.id.message, EditText.class, R.id.sendDialog, Button.class,
                    R.id.cancelDialog, Button.class},
            {R.layout.download_dialog, R.id.text, TextView.class, R.id.progressBar, ProgressBar.class,
                    R.id.download_status, TextView.class, R.id.cancel, Button.class},
            {R.layout.file, R.id.f_d_name, TextView.class, R.id.f_d_size, TextView.class, R.id.checkBox, CheckBox.class,
                    R.id.thumb, ImageView.class},
            {R.layout.grid_file, R.id.f_d_name, TextView.class, R.id.thumb, ImageView.class,
                    R.id.selected, ImageView.class},
            {R.layout.group_item_child, 0, LinearLayout.class, R.id.textView, CheckedTextView.class},
            {R.layout.invite, R.id.email, TextView.class, R.id.sent_date, TextView.class, R.id.received_date, TextView.class,
                    R.id.status, TextView.class, R.id.invite_type, ImageView.class},
            {R.layout.join_account, R.id.code, EditText.class, R.id.send, Button.class, R.id.contacts, ImageButton.class,
                    R.id.sms, ImageButton.class, R.id.cancel, Button.class},
            {R.layout.map_object_child, 0, LinearLayout.class, R.id.object_name, TextView.class,
                    R.id.editObject, ImageButton.class},
            {R.layout.object_log_element, R.id.object_name, TextView.class, R.id.status_image, ImageView.class},
            {R.layout.profile_edit, R.id.edit_field, EditText.class, R.id.edit, Button.class, R.id.cancel, Button.class},
            {R.layout.profile_picture, R.id.profile_pic, ImageView.class, R.id.edit, Button.class,
                    R.id.cancel, Button.class},
            {R.layout.rfid_circle, 0, TextView.class},
            {R.layout.search_result_header, 0, TextView.class},
            {R.layout.search_result_row, 0, TextView.class},
            {R.layout.tabs_bg, R.id.tabsImage, ImageView.class},
            {R.layout.widget, R.id.notifications, ListView.class},
            {R.layout.widget_row, R.id.widget_row, View.class, android.R.id.text1, TextView.class,
                    android.R.id.text2, TextView.class, R.id.task_name, TextView.class,
                    R.id.task_description, TextView.class},
    };

    @Test
    public void everyLayoutHoldsTheViewsItsClassBinds() throws Exception {
        Activity themed = Robolectric.buildActivity(Activity.class).create().get();
        themed.setTheme(R.style.AppTheme);
        List<String> faults = new ArrayList<>();
        for (Object[] bound : BOUND) {
            Class<?> type = Class.forName((String) bound[0]);
            View root = inflate(themed, (Integer) bound[1]);
            for (String id : bind((OnViewChangedListener) create(type, themed), root)) {
                faults.add(bound[0] + ": no " + id);
            }
        }
        for (Object[] layout : LOOKED_UP) {
            View root = inflate(themed, (Integer) layout[0]);
            for (int i = 1; i < layout.length; i += 2) {
                int id = (Integer) layout[i];
                View view = id == 0 ? ((ViewGroup) root).getChildAt(0) : root.findViewById(id);
                if (view == null || !((Class<?>) layout[i + 1]).isInstance(view)) {
                    faults.add(name(themed, (Integer) layout[0]) + ": " + (id == 0 ? "root" : name(themed, id))
                            + " is " + view + ", not a " + ((Class<?>) layout[i + 1]).getSimpleName());
                }
            }
        }
        assertEquals(new ArrayList<String>(), faults);
    }

    @Test
    public void everyScreenOpensAfterLogin() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        List<String> faults = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.startsWith("eu.rallanor") || info.name.endsWith("ObjectAttributeViewActivity_")) {
                // the object screen waits on its UI thread for the object the map caches before opening it
                continue;
            }
            try {
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(info.name).asSubclass(Activity.class), new Intent()).setup();
                settle();
                screen.pause().stop().destroy();
            } catch (Throwable e) {
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if (cause instanceof Resources.NotFoundException || cause instanceof InflateException
                            || cause instanceof ClassCastException) {
                        faults.add(info.name + ": " + cause);
                        break;
                    }
                }
                System.out.println("Not started (no resource fault): " + info.name + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), faults);
    }

    /** A new instance through its shortest public constructor: the context, no attributes or helpers. */
    private static Object create(Class<?> type, Context context) throws Exception {
        Constructor<?> shortest = null;
        for (Constructor<?> constructor : type.getConstructors()) {
            if (shortest == null || constructor.getParameterTypes().length < shortest.getParameterTypes().length) {
                shortest = constructor;
            }
        }
        Object[] arguments = new Object[shortest.getParameterTypes().length];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = shortest.getParameterTypes()[i] == Context.class ? context : null;
        }
        return shortest.newInstance(arguments);
    }

    /** The layout inflated into a parent, as its class inflates it (merge roots included). */
    private static View inflate(Context context, int layout) {
        FrameLayout parent = new FrameLayout(context);
        View.inflate(context, layout, parent);
        return parent;
    }

    /**
     * Runs the class's own view binding against the inflated layout; returns the ids it looked up
     * and did not find. A wrong view type fails in the binding's own cast.
     */
    private static List<String> bind(OnViewChangedListener listener, final View root) {
        final List<String> missing = new ArrayList<>();
        HasViews views = new HasViews() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends View> T internalFindViewById(int id) {
                View view = root.findViewById(id);
                if (view == null) {
                    missing.add(root.getResources().getResourceEntryName(id));
                }
                return (T) view;
            }
        };
        try {
            listener.onViewChanged(views);
        } catch (ClassCastException e) {
            if (e.getStackTrace()[0].getMethodName().equals("onViewChanged")) {
                missing.add("view of its type: " + e.getMessage());
            }
        } catch (RuntimeException afterViews) {
            // the views are bound before the @AfterViews method runs on the unstarted instance
        }
        return missing;
    }

    private static String name(Context context, int id) {
        return context.getResources().getResourceEntryName(id);
    }
}
