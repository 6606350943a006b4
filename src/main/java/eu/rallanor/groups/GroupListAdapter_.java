/*
 * Supplies GroupListAdapter's injected members and calls its init() when views change. The private
 * constructor, reached through getInstance_, resolves the application, user manager and service
 * utils, then registers the adapter with the current view-change notifier. rebind repeats this for
 * a new context.
 */
package eu.rallanor.groups;

import android.content.Context;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.utils.ServiceUtils_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupListAdapter_ extends GroupListAdapter implements
		OnViewChangedListener {
	private Context context_;

	private GroupListAdapter_(Context context) {
		super(context);
		context_ = context;
		init_();
	}

	public static GroupListAdapter_ getInstance_(Context context) {
		return new GroupListAdapter_(context);
	}

	private void init_() {
		mApp = MapPostApplication_.getInstance();
		mUserManager = UserManager_.getInstance_(context_);
		mServiceUtils = ServiceUtils_.getInstance_(context_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		init();
	}

}
