/*
 * Concrete subclass of Start that is what actually gets launched. onCreate resolves strings, the
 * window manager and singleton beans, restores expanded, then sets the layout. Setting the content
 * fires the view-changed notifier, which binds view fields, attaches click listeners and finally
 * calls init. requirePermissions is posted to the UI thread and initialize runs on a background
 * executor after 3000 ms. IntentBuilder_ starts this screen from a context or either kind of
 * fragment.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.sync.TaskSync_;
import eu.rallanor.user.UserStore_;
import eu.rallanor.utils.EventBusProxy_;
import eu.rallanor.utils.PreferenceUtils_;
import eu.rallanor.utils.ServiceUtils_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Start_
		extends Start
	implements HasViews, OnViewChangedListener
{

	/**
	 * Owned by this activity; each setContentView overload fires it so view binding reruns
	 * whenever the content changes.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This activity's notifier becomes the current one while init_ runs, so
		// registerOnViewChangedListener attaches this activity to it, and the previous one is
		// restored afterwards. setContentView comes last so the binding it triggers sees resources
		// and beans already set.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
		setContentView(R.layout.activity_start);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Unchecked cast to whatever type the caller expects; a missing id yields null.
		return ((T) findViewById(id));
	}

	private void init_(Bundle savedInstanceState) {
		Resources resources_ = this.getResources();
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		delete_username = resources_.getString(R.string.delete_username);
		ok = resources_.getString(android.R.string.ok);
		cancel = resources_.getString(R.string.cancel);
		error = resources_.getString(R.string.error);
		warning = resources_.getString(R.string.warning);
		mLanguages = resources_.getStringArray(R.array.all_languages);
		mWindowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		mUserManager = UserManager_.getInstance_(this);
		mUserStore = UserStore_.getInstance_(this);
		mTaskSync = TaskSync_.getInstance_(this);
		mPrefs = PreferenceUtils_.getInstance_(this);
		mServiceUtils = ServiceUtils_.getInstance_(this);
		mEventBus = EventBusProxy_.getInstance_(this);
		// Done last in init_, so a saved expanded value replaces the default true before init
		// reads it.
		restoreSavedInstanceState_(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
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

	public static IntentBuilder_ intent(Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
		return new IntentBuilder_(fragment);
	}

	/**
	 * Binds every view field, then attaches listeners only to views that exist in the layout. init
	 * runs at the very end, once all fields are set.
	 */
	@Override
	public void onViewChanged(HasViews hasViews) {
		user = ((EditText) hasViews.internalFindViewById(R.id.trackid));
		pass = ((EditText) hasViews.internalFindViewById(R.id.password));
		newAccountButton = ((TextView) hasViews.internalFindViewById(R.id.new_account));
		forgotPassword = ((TextView) hasViews.internalFindViewById(R.id.forgot_password));
		languageButton = ((Button) hasViews.internalFindViewById(R.id.language));
		editFields = ((LinearLayout) hasViews.internalFindViewById(R.id.editFields));
		logInButton = ((ImageButton) hasViews.internalFindViewById(R.id.logIn));
		showMoreButton = ((ImageButton) hasViews.internalFindViewById(R.id.moreButton));
		moreLogins = ((ImageButton) hasViews.internalFindViewById(R.id.more_logins));
		linkText = ((TextView) hasViews.internalFindViewById(R.id.mapPost));
		googleLogin = ((ImageButton) hasViews.internalFindViewById(R.id.googleLogIn));
		if (moreLogins != null) {
			moreLogins.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					showOtherLoginDialog();
				}
			});
		}
		if (forgotPassword != null) {
			forgotPassword.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					forgotPassword();
				}
			});
		}
		if (logInButton != null) {
			logInButton.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					onLoginClick();
				}
			});
		}
		if (languageButton != null) {
			languageButton.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					showLanguageDialog();
				}
			});
		}
		if (showMoreButton != null) {
			showMoreButton.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					showMoreButtons(view);
				}
			});
		}
		init();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same key that restoreSavedInstanceState_ reads.
		outState.putBoolean("expanded", expanded);
	}

	private void restoreSavedInstanceState_(Bundle savedInstanceState) {
		// With no bundle, expanded keeps its default of true.
		if (savedInstanceState == null) {
			return ;
		}
		expanded = savedInstanceState.getBoolean("expanded");
	}

	@Override
	protected void requirePermissions() {
		// Posted to the UI thread with no delay and an empty id, whatever thread calls it.
		UiThreadExecutor.runTask("", new Runnable() {


			@Override
			public void run() {
				Start_.super.requirePermissions();
			}
		}, 0L);
	}

	@Override
	void initialize() {
		// The 3000 ms delay matches the @Background setting. Any Throwable from the sync requests
		// goes to the default uncaught-exception handler instead of dying silently on the worker
		// thread.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 3000L, "") {


			@Override
			public void execute() {
				try {
					Start_.super.initialize();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	/**
	 * Keeps the fragment it was built from so that startForResult delivers the result to that
	 * fragment, not its activity.
	 */
	public static class IntentBuilder_
			extends ActivityIntentBuilder<IntentBuilder_>
	{

		private android.support.v4.app.Fragment fragmentSupport_;
		private Fragment fragment_;

		public IntentBuilder_(Context context) {
			super(context, Start_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			super(fragment.getActivity(), Start_.class);
			fragment_ = fragment;
		}

		public IntentBuilder_(android.support.v4.app.Fragment fragment) {
			super(fragment.getActivity(), Start_.class);
			fragmentSupport_ = fragment;
		}

		/**
		 * Tries the support fragment first, then the platform fragment, then an Activity context
		 * via ActivityCompat. A plain Context can only start the activity, so no result comes
		 * back; the support-fragment path also drops lastOptions.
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
