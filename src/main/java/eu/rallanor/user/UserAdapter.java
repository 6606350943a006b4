/*
 * Fills a spinner adapter with users read from the local database. After injection, `init` sets
 * the drop-down layout and starts a load off the main thread. The loaded users are then added on
 * the UI thread and the list is refreshed; if loading fails, an error dialog is shown instead.
 * Both the closed spinner view and each drop-down row show the user's username in the platform
 * `text1` view.
 */
package eu.rallanor.user;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.common.base.Strings;

import eu.cyvevel.utils.DialogUtils;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class UserAdapter extends ArrayAdapter<User> {
	
	@Bean
	UserDataSource mDataSource;
	
	@RootContext
	Context mContext;
	
	@SuppressWarnings("deprecation")
	public UserAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item); 
	}
	
	@AfterInject
	void init() {
		this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		
		// `loadOthers` returns at once and runs in the background. `afterLoad` appends to whatever
		// the adapter already holds and does not clear it first.
		loadOthers();
	}
	
	@Background
	void loadOthers() {
		try {
			afterLoad(mDataSource.list());
		} catch (Exception e) {
			// Any `Exception` from `list`, including a JSON parse failure, ends here, and only its
			// message is passed on. A null or empty message shows nothing.
			onError(e.getMessage());
		}
	}
	
	@UiThread
	void afterLoad(final List<User> users) {
		for (User user : users) {
			add(user);
		}
		notifyDataSetChanged();
	}
	
	@UiThread
	void onError(final String message) {
		// A dialog appears only when the root context is an `Activity` that is not finishing. Any
		// other context, or a closing screen, gets nothing.
		if (mContext instanceof Activity) {
			if (!Strings.isNullOrEmpty(message) && !((Activity)mContext).isFinishing()) {
				DialogUtils.showErrorDialog(mContext, message);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// `super` inflates or reuses the row and fills it from the item's `toString`; the next
		// line overwrites that text with the username.
		View view = super.getView(position, convertView, parent);

		((TextView) view.findViewById(android.R.id.text1)).setText(
				getItem(position).username);

		return view;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);

		((CheckedTextView) view.findViewById(android.R.id.text1))
				.setText(getItem(position).username);

		return view;
	}
}
