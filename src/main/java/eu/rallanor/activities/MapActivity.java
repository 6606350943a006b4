/*
 * Map screen with a side navigation drawer. Once the views are bound, init builds the map inside
 * the content frame, fills the drawer, and turns on the action-bar home button that the drawer
 * toggle uses. The map follows the user at zoom 13, and its follow listener swaps the my-location
 * button background whenever following changes. The drawer toggle is synced in onPostCreate and
 * receives configuration changes and option-item clicks. The hardware menu key opens the overflow
 * item. onDestroy closes the map manager before the activity is torn down.
 */
package eu.rallanor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import eu.rallanor.R;
import eu.rallanor.adapters.MapDrawerAdapter;
import eu.rallanor.adapters.TileSourceSelectAdapter;
import eu.rallanor.map.MapManager;
import eu.rallanor.map.MyLocationOverlay;
import eu.rallanor.utils.Utils;
import eu.rallanor.view.DrawerHeaderView_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;

@EActivity(R.layout.map)
@OptionsMenu(R.menu.mainmenu)
public class MapActivity extends
        AppCompatActivity {

    @ViewById(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    @ViewById(R.id.left_drawer)
    ListView mDrawer;

    @Bean
    MapDrawerAdapter mDrawerAdapter;

    /**
     * Created in initDrawer during onCreate, so it exists by the time onPostCreate,
     * onConfigurationChanged and onOptionsItemSelected use it.
     */
    ActionBarDrawerToggle mDrawerToggle;

    /**
     * Built in initContent; the my-location click, the tile dialog and onDestroy all use it.
     */
    private MapManager mMapManager;

    @ViewById(R.id.content_frame)
    ViewGroup mContentFrame;

    @ViewById(R.id.my_location)
    ImageButton mMyLocationButton;

    /**
     * compass is the button background while not following, and compass_pressed while following.
     */
    @DrawableRes(R.drawable.compass)
    Drawable compass;

    @DrawableRes(R.drawable.compass_)
    Drawable compass_pressed;

    @DrawableRes(R.drawable.ic_action_map_light)
    Drawable mMapDrawable;

    @DrawableRes(R.drawable.ic_fa_car)
    Drawable mTrafficDrawable;

    @DrawableRes(R.drawable.ic_action_new_event)
    Drawable mNewTask;

    @DrawableRes(R.drawable.ic_fa_tasks)
    Drawable mTasks;

    @DrawableRes(R.drawable.ic_action_add_person)
    Drawable mAddPerson;

    @DrawableRes(R.drawable.ic_action_message)
    Drawable mMessage;

    @OptionsMenuItem(R.id.overflow)
    MenuItem mOverflowItem;

    /**
     * Set only in onCreateOptionsMenu; onKeyUp uses it for the menu key.
     */
    Menu mainMenu;

    @AfterViews
    void init() {
        // Runs after view binding, because initContent needs mContentFrame and initDrawer needs
        // mDrawer and mDrawerLayout.
        initContent();
        initDrawer();
        initActionBar();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();

        // Enabling the home button lets the drawer toggle get the home click through
        // onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void initContent() {
        mMapManager = new MapManager(this, getSupportFragmentManager());
        // Following is turned on before the listener is added, so the button keeps its layout
        // background until the first followChanged call.
        mMapManager.setFollowUser(true);
        mMapManager.setZoom(13);
        mMapManager.addFollowLocationListener(new MyLocationOverlay.FollowLocationListener() {
            @Override
            public void followChanged(boolean following) {
                if (following) {
                    Utils.setBackground(mMyLocationButton, compass_pressed);
                } else {
                    Utils.setBackground(mMyLocationButton, compass);
                }
            }
        });
        // Index 0 puts the map first among the frame's children, so the children declared in the
        // layout are drawn over it.
        mContentFrame.addView(mMapManager.getMap(), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void initDrawer() {
        // The header view takes list position 0. If the adapter keeps rows in the order they were
        // added, position 2 is the second row, "Change Map".
        mDrawer.addHeaderView(DrawerHeaderView_.build(this));
        mDrawerAdapter.addHeader("Map");
        mDrawerAdapter.add("Change Map", mMapDrawable);
        mDrawerAdapter.add("Traffic", mTrafficDrawable);
        mDrawerAdapter.addHeader("Tasks");
        mDrawerAdapter.add("Add Task", mNewTask);
        mDrawerAdapter.add("View Tasks", mTasks);
        mDrawerAdapter.addHeader("Social");
        mDrawerAdapter.add("Send Invite", mAddPerson);
        mDrawerAdapter.add("Messages", mMessage);
        mDrawer.setAdapter(mDrawerAdapter);
        mDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                mDrawerLayout.closeDrawers();
                // Only position 2 opens a dialog; every other row just closes the drawer.
                if (position == 2)
                    showTileSourceSelect();
            }
        });
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, R.string.open_mappost, R.string.close);
        // The toggle listens to the drawer so its icon tracks opening and closing.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes the home click to open or close the drawer; other items fall through
        // to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    private void showTileSourceSelect() {
        final TileSourceSelectAdapter adapter = new TileSourceSelectAdapter(this, mMapManager);

        new AlertDialog.Builder(this).setTitle(R.string.select_tile_source)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same adapter shown in the dialog, so the chosen row's
                        // tile source is applied to the map.
                        mMapManager.setTileSource(adapter.getItem(which));
                    }
                }).create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.mainMenu = menu;
        // The subclass inflates the menu before this runs, so the stored menu already contains the
        // overflow item.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Opens the overflow item as if it were tapped, and returns true so the default menu
            // key handling is skipped.
            mainMenu.performIdentifierAction(R.id.overflow, 0);
            return true;
        }

        return super.onKeyUp(keyCode, event);

    }

    @Click(R.id.my_location)
    void onMyLocationClick() {
        // Flipping follow mode fires the listener set in initContent, which updates the button
        // background.
        mMapManager.toggleFollowUser();
    }

    @Override
    protected void onDestroy() {
        // Closes the map manager before super.onDestroy, while the activity's fields still point
        // to it.
        mMapManager.close();
        super.onDestroy();
    }

}
