/*
 * Draws one group row of GroupListAdapter's list: the group name, a checkbox that selects the
 * group, and, for post-service-tasks groups, a status toggle and a color bar for the delivery
 * type. The row edits the adapter's selection and update sets directly through the adapter given
 * to setAdapter. Until setAdapter is called, clicks and the checkbox state have no effect on the
 * adapter. Checking an expanded group loads its objects on a background thread, then adds them to
 * the selection and redraws on the UI thread; unchecking removes them.
 */
package eu.rallanor.groups;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.collect.Iterables;

import eu.rallanor.R;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.group_item_select)
public class GroupListItem extends LinearLayout {
	private static final String TAG = "GroupListItem";

	@ViewById(R.id.textView)
	TextView mTextView;

	@ViewById(R.id.type)
	View mType;

	@ViewById(R.id.checkBox)
	CheckBox mCheckBox;

	@ViewById(R.id.toggleButton1)
	ToggleButton mToggleButton;

	@Bean
	MapObjectDataSource mDataSource;

	@Bean
	UserTimeZone mUserTimeZone;

	private GroupListAdapter mAdapter;

	public GroupListItem(Context pContext) {
		super(pContext);
	}

	@Click({ R.id.toggleButton1 })
	void onToggleButtonClick(View pView) {
		ObjectGroup aGroup = (ObjectGroup) ((CompoundButton) pView).getTag();
		aGroup.status = (aGroup.status + 1) % 2;
		if (mAdapter != null) {
			mAdapter.mUpdatedGroups.add(aGroup);
		}
	}

	@Click(R.id.checkBox)
	void onCheckBoxClick(View pView) {
		ObjectGroup aGroup = (ObjectGroup) pView.getTag();
		if (mAdapter != null) {
			if (mAdapter.mSelectedGroups.contains(aGroup)) {
				mAdapter.mSelectedGroups.remove(aGroup);
			} else {
				mAdapter.mSelectedGroups.add(aGroup);
			}
			if (!((CheckBox) pView).isChecked()) {
				removeFromSelectedObjects(aGroup);
			} else {
				if (mAdapter.mExpandedGroups.contains(aGroup)) {
					addToSelectedObjects(aGroup);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread, which also reads the adapter's selection set.
	 */
	@UiThread
	void removeFromSelectedObjects(ObjectGroup aGroup) {
		Iterables.removeIf(mAdapter.mSelectedObjects,
				MapObject.groupEquals(aGroup));
		notifyDataSetChanged();
	}

	@Background
	void addToSelectedObjects(ObjectGroup aGroup) {
		try {
			List<MapObject> aObjects = mDataSource.getByGroup(aGroup);
			setGroupObjects(aGroup, aObjects);
		} catch (IOException aException) {
			Log.e(TAG, "Error", aException);
		} finally {
			notifyDataSetChanged();
		}
	}

	/**
	 * Runs on the UI thread, which also reads the group's objects and the adapter's selection set.
	 */
	@UiThread
	void setGroupObjects(ObjectGroup aGroup, List<MapObject> aObjects) {
		aGroup.getObjects().clear();
		aGroup.getObjects().addAll(aObjects);
		mAdapter.mSelectedObjects.addAll(aObjects);
	}

	@UiThread
	void notifyDataSetChanged() {
		// Passing false keeps the child cursors open while the list redraws.
		mAdapter.notifyDataSetChanged(false);
	}

	public void bind(ObjectGroup pObjectGroup) {
		// Enabled is reset on every bind because row views are reused; the date check below may
		// disable it again.
		mToggleButton.setEnabled(true);
		if (pObjectGroup.source.toLowerCase(Locale.US).contains(
				"post-service-tasks")) {
			mToggleButton.setVisibility(View.VISIBLE);
			mType.setVisibility(View.VISIBLE);
			mType.setBackgroundColor(getDeliveryColor(pObjectGroup));
			mToggleButton.setTag(pObjectGroup);
			mToggleButton.setChecked(pObjectGroup.status == 1);
			// The toggle stays enabled only once dateFrom lies in the past in the user's time
			// zone; an unparseable date leaves it enabled.
			if (DateTime.isParseable(pObjectGroup.dateFrom)) {
				DateTime aDateTimeFrom = new DateTime(pObjectGroup.dateFrom);
				mToggleButton.setEnabled(aDateTimeFrom.isInThePast(mUserTimeZone
						.getTimeZoneObject()));
			}
		} else {
			mToggleButton.setVisibility(View.GONE);
			mType.setVisibility(View.GONE);
		}

		mTextView.setText(pObjectGroup.name);
		if (mAdapter != null) {
			mCheckBox.setChecked(mAdapter.mSelectedGroups.contains(pObjectGroup));
		}
		// The tag lets onCheckBoxClick find the group.
		mCheckBox.setTag(pObjectGroup);
	}

	/**
	 * Maps the delivery type to the bar color; an unknown type gives a transparent bar.
	 */
	private int getDeliveryColor(ObjectGroup pObjectGroup) {
		int aColor = Color.TRANSPARENT;
		String aDeliveryType = pObjectGroup.deliveryType;
		switch (aDeliveryType) {
		case "unaddressed":
			aColor = Color.YELLOW;
			break;
		case "addressed":
			aColor = Color.rgb(38, 127, 0);
			break;
		case "pending":
			aColor = Color.GRAY;
			break;
		case "reg_letter":
			aColor = Color.BLUE;
			break;
		case "courier":
			aColor = Color.rgb(0, 148, 255);
			break;
		case "eco_addressed":
			aColor = Color.GREEN;
			break;
		}
		return aColor;
	}

	public void setAdapter(GroupListAdapter pAdapter) {
		mAdapter = pAdapter;
		// Only multi-select mode allows whole groups to be checked.
		mCheckBox.setEnabled(mAdapter.getMode() == GroupListAdapter.SELECT_MULTIPLE);
	}

}
