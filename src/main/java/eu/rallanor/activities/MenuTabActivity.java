/*
 * Shows a list of settings menu entries, limited to those the menu manager marks visible, and runs
 * the matching action when one is tapped. After injection, init filters the string array and
 * records, for each shown row, its index in the full array. A click looks up that index and runs
 * the menu manager's runnable for it. The activity is registered on the default event bus while it
 * exists and finishes when a logout event arrives.
 */
package eu.rallanor.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.managers.MenuManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

@EActivity
public class MenuTabActivity extends ListActivity {

	/**
	 * Maps a list row to its index in items. For example, if items has four entries and entry 1 is
	 * hidden, rows 0, 1 and 2 map to 0, 2 and 3.
	 */
	private final Map<Integer, Integer> menuMap = new HashMap<Integer, Integer>();

	private ListAdapter adapter;

	@Bean
	MenuManager mMenuManager;

	@StringRes(R.string.press_again_to_exit)
	String pressAgainToExit;

	@StringArrayRes(R.array.settings_menu)
	String[] items;

	@AfterInject
	void init() {
		// Shown rows are numbered without gaps, while i keeps the original index, so hidden
		// entries do not shift the actions.
		List<String> itemsToShow = new ArrayList<String>();
		int position = 0;
		for (int i = 0; i < items.length; i++) {
			if (mMenuManager.isMenuItemVisible(i)) {
				menuMap.put(position, i);
				itemsToShow.add(items[i]);
				position++;
			}
		}
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				itemsToShow.toArray(new String[] {}));

		setListAdapter(adapter);
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
	}

	@ItemClick(android.R.id.list)
	void onItemClick(int itemPosition) {
		// The manager gets this activity as its context before the runnable is fetched and run.
		mMenuManager.setContext(this);
		mMenuManager.getMenuRunnable(menuMap.get(Integer.valueOf(itemPosition)).intValue()).run();
	}

	/**
	 * Called by the event bus on the main thread, so a logout closes this menu.
	 */
	public void onEventMainThread(final LogoutEvent event) {
		finish();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration here is paired with the unregister in onDestroy, which keeps the bus from
		// holding a destroyed activity.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onBackPressed() {
		try{
			super.onBackPressed();
		}catch (Throwable t){}
	}

}
