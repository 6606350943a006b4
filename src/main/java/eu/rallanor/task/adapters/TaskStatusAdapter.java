/*
 * Spinner adapter for Status values that shows each status by its name in the language stored in
 * the app preferences. It builds single-line TextViews itself rather than inflating the layout
 * given to the constructor. The drop-down rows get extra padding and a fixed text size. mStatus is
 * only stored and returned here.
 */
package eu.rallanor.task.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.rallanor.MapPostPref_;
import eu.rallanor.task.data.Status;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class TaskStatusAdapter extends ArrayAdapter<Status> {
	
	/**
	 * Must be injected before any view is bound, since both view methods read the language from
	 * it.
	 */
	@Pref
	MapPostPref_ mPrefs;

	private Status mStatus;

	public TaskStatusAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
	}

	@AfterInject
	void init() {
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (null == convertView) {
			view = new TextView(getContext());
			view.setSingleLine(true);
		} else {
			view = (TextView) convertView;
		}

		Status item = getItem(position);
		if (item != null) {
			// The language is read on every bind, so a changed preference shows up the next time
			// the row is drawn.
			view.setText(item.getName(mPrefs.language().get()));
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (null == convertView) {
			view = new TextView(getContext());
			view.setSingleLine(true);
			// Padding and text size apply only to newly created views; recycled ones already carry
			// them.
			view.setPadding(3, 20, 3, 20);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
		} else {
			view = (TextView) convertView;
		}
		
		Status item = getItem(position);
		view.setText(item.getName(mPrefs.language().get()));
		return view;
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		this.mStatus = status;
	}
}
