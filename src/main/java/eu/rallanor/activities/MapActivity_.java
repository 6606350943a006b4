/*
 * Subclass that fills in MapActivity's injected fields and calls its hooks. onCreate installs its
 * own notifier and loads the drawables and the drawer adapter before the parent's onCreate, then
 * sets the map layout. That layout change triggers onViewChanged, which binds the drawer, the
 * content frame, the list and the location button, attaches the button's click, and calls init().
 * onCreateOptionsMenu inflates the main menu and keeps the overflow item. IntentBuilder_ starts
 * the activity from a support fragment, a platform fragment or a context.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import eu.rallanor.R;
import eu.rallanor.adapters.MapDrawerAdapter_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapActivity_
  extends MapActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swaps in this instance's notifier so init_ registers this activity on it; the previous
    // notifier is restored right after super.onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Drawables and the adapter must be set before init() runs, because initDrawer and the follow
    // listener read them.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // The override below notifies the listener, so views are bound and init() runs during
    // onCreate, before onPostCreate syncs the toggle.
    setContentView(R.layout.map);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast chosen by the assignment target; a mismatched view class fails there with
    // ClassCastException.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // ContextCompat.getDrawable picks the right resource lookup for the running API level.
    compass = ContextCompat.getDrawable(this, R.drawable.compass);
    compass_pressed = ContextCompat.getDrawable(this, R.drawable.compass_);
    mMapDrawable = ContextCompat.getDrawable(this, R.drawable.ic_action_map_light);
    mTrafficDrawable = ContextCompat.getDrawable(this, R.drawable.ic_fa_car);
    mNewTask = ContextCompat.getDrawable(this, R.drawable.ic_action_new_event);
    mTasks = ContextCompat.getDrawable(this, R.drawable.ic_fa_tasks);
    mAddPerson = ContextCompat.getDrawable(this, R.drawable.ic_action_add_person);
    mMessage = ContextCompat.getDrawable(this, R.drawable.ic_action_message);
    // Drawer adapter obtained through getInstance_ with this activity as context.
    mDrawerAdapter = MapDrawerAdapter_.getInstance_(this);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each overload notifies, so a second setContentView rebinds the views and runs init() again,
    // adding another map and drawer header.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static MapActivity_.IntentBuilder_ intent(Context context) {
    return new MapActivity_.IntentBuilder_(context);
  }

  public static MapActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new MapActivity_.IntentBuilder_(fragment);
  }

  public static MapActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new MapActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A missing id gives null; init() then fails on whichever of these it touches first.
    mDrawerLayout = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
    mContentFrame = ((ViewGroup) hasViews.internalFindViewById(R.id.content_frame));
    mDrawer = ((ListView) hasViews.internalFindViewById(R.id.left_drawer));
    mMyLocationButton = ((ImageButton) hasViews.internalFindViewById(R.id.my_location));
    // The click is attached only when the layout has the button; a click calls onMyLocationClick,
    // which toggles follow mode.
    if (mMyLocationButton!= null) {
      mMyLocationButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          MapActivity_.this.onMyLocationClick();
        }

      }
      );
    }
    // Called last, once all four view fields are assigned.
    init();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Inflates the menu before the parent call, so MapActivity stores a menu that already holds
    // R.id.overflow.
    inflater.inflate(R.menu.mainmenu, menu);
    mOverflowItem = menu.findItem(R.id.overflow);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * A builder for creating Intents for the {@link eu.rallanor.activities.MapActivity_}.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<MapActivity_.IntentBuilder_> {

    private android.support.v4.app.Fragment fragmentSupport_;
    private Fragment fragment_;

    public IntentBuilder_(Context context) {
      super(context, MapActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), MapActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), MapActivity_.class);
      fragmentSupport_ = fragment;
    }

    /**
     * Same launch order as the other builders: support fragment, platform fragment, Activity
     * context, then plain startActivity, which drops requestCode.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

  }

}
