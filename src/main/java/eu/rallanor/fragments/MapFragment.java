/*
 * Hosts a map view supplied by MapManager. Each time the view is created, init replaces the
 * manager and adds its map to the layout. It then draws the objects argument through
 * MapObjectManager and zooms to their bounds, or, when there are none, makes the map follow the
 * user. onDestroy clears the drawn objects, empties the layout and closes the manager.
 */
package eu.rallanor.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.google.common.collect.Lists;

import eu.rallanor.R;
import eu.rallanor.interfaces.OnBackPressable;
import eu.rallanor.map.MapManager;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.tileprovider.MapObjectManager;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.osmdroid.util.BoundingBox;

@EFragment(R.layout.map_fragment)
public class MapFragment
        extends Fragment implements OnBackPressable {

    public final static String TAG = "MapFragment";

    @ViewById(R.id.map)
    FrameLayout mLayout;

    @FragmentArg
    ArrayList<MapObject> objects = Lists.newArrayList();

    MapManager mManager;

    @AfterViews
    void init() {
        // A new manager is made on each view creation; the previous one is closed first.
        if (mManager != null) {
            mManager.close();
        }
        mManager = new MapManager(getActivity(), getActivity().getSupportFragmentManager());

        mLayout.addView(mManager.getMap());

        if (objects != null && !objects.isEmpty()) {

            // Pointed at the new manager before drawing, so the objects land on this fragment's
            // map.
            MapObjectManager manager = MapObjectManager.get(getActivity());
            manager.setMapManager(mManager);

            manager.drawObjects(objects);
            // This goes through the UI-thread override, so the zoom is posted and runs after init
            // returns.
            zoomToObjects();


        } else {
            mManager.setFollowUser(true);
        }

    }

    @UiThread
    void zoomToObjects() {
        // The bounds are taken from objects as they are when the posted task runs.
        BoundingBox region = MapObject.getRegion(objects);
        mManager.zoomTo(region);
    }

    @Override
    public void onDestroy() {
        FragmentActivity activity = getActivity();
        // Cleared only while attached; with no activity the drawn objects are left as they are.
        if (activity != null) {
            MapObjectManager.get(activity).clearAll();
        }
        try {
            // the view may already have been released in onDestroyView
            if (mLayout != null) {
                mLayout.removeAllViews();
            }
        } finally {
            // Runs in finally so the manager is closed even if emptying the layout throws.
            mManager.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
