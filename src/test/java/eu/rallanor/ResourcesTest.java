package eu.rallanor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The layouts of the screens and rows that jobs reach and no job test shows: each inflates with
 * the app's theme and holds the ids its class binds, of the types it casts them to.
 */
public class ResourcesTest extends AppTestSupport {

    /** AndroidAnnotations classes and their layouts: their own onViewChanged binds the ids. */
    private static final Object[][] BOUND = {
            {"eu.rallanor.activities.FullScreenImage_", R.layout.fullscreen_image},
            {"eu.rallanor.task.unit.view.TaskUnitQuantityView_", R.layout.task_unit},
            {"eu.rallanor.view.RangeSeekView_", R.layout.range_seek_view},
            {"eu.rallanor.fragments.ObjectSelectionFragment_", R.layout.object_select},
    };

    /** Layouts the code inflates itself: layout, then id and the type it is cast to (id 0: the root). */
    private static final Object[][] LOOKED_UP = {
            {R.layout.file, R.id.f_d_name, TextView.class, R.id.f_d_size, TextView.class, R.id.checkBox, CheckBox.class,
                    R.id.thumb, ImageView.class},
            {R.layout.group_item_child, 0, LinearLayout.class, R.id.textView, CheckedTextView.class},
            {R.layout.map_object_child, 0, LinearLayout.class, R.id.object_name, TextView.class,
                    R.id.editObject, ImageButton.class},
            {R.layout.rfid_circle, 0, TextView.class},
    };

    @Test
    public void eachLayoutHoldsTheViewsItsClassBinds() throws Exception {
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
