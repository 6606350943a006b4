/*
 * Lists object groups by name. onCreate binds a simple adapter to a list of maps and then runs an
 * async task that fetches the groups from the data source. On success the list is rebuilt with
 * each group's name and object, and the adapter is told to refresh. On failure the exception
 * message appears in an error dialog.
 */
package eu.rallanor.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import eu.rallanor.R;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.groups.GroupDataSource;
import eu.rallanor.utils.HandledAsyncTask;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public class ObjectBrowser extends ListActivity {

	@Bean
	GroupDataSource mDataSource;

	private SimpleAdapter adapter;

	/**
	 * The adapter's backing list. Each map holds "group_name", which is shown in the row, and
	 * "group", which keeps the group object itself.
	 */
	private final List<Map<String, ?>> objectGroups = Lists.newArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		adapter = new SimpleAdapter(this, objectGroups,
				android.R.layout.simple_list_item_1,
				new String[] {"group_name"}, new int[] {android.R.id.text1});

		getListView().setAdapter(adapter);

		new HandledAsyncTask<Void, Void, List<ObjectGroup>>() {

			@Override
			protected List<ObjectGroup> doTask(Void... params)
					throws Exception {
				
				return mDataSource.getGroups();
			}

			@Override
			protected void onSuccess(List<ObjectGroup> result) {
				
				// The list is cleared before refilling, so only the latest result is shown.
				// notifyDataSetChanged is needed because the same list is changed in place.
				objectGroups.clear();
				
				for (ObjectGroup group : result) {
					
					Map<String, Object> groupMap = Maps.newHashMap();
					
					groupMap.put("group_name", group.name);
					groupMap.put("group", group);
					
					objectGroups.add(groupMap);
				}
				
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void onFailure(Exception e) {

				new AlertDialog.Builder(ObjectBrowser.this)
					.setTitle(R.string.error)
					.setMessage(e.getMessage())
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
			}
			
		}.execute();
	}
}
