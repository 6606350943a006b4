/*
 * Login screen: it pre-fills the last user and tries an automatic login, or lets the user log in
 * with a name and password or with Google, pick or remove stored usernames, request a password
 * reset and switch the app language. Start_ injects the views, resources and managers, then calls
 * init. init wires the listeners, restores whether the input fields are expanded, shows a one-time
 * info dialog and requests permissions. Every successful login reaches performLogin, which starts
 * the tab activity and background services, finishes this screen and schedules delayed sync work.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import eu.rallanor.R;
import eu.rallanor.callback.Callback;
import eu.rallanor.dao.User;
import eu.rallanor.events.LoginEvent;
import eu.rallanor.ibksbeacon.BeaconServiceManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.tracking.StatusTrackingService_;
import eu.rallanor.permissions.PermissionUtility;
import eu.rallanor.rfid.service.RFIDFileObserverService_;
import eu.rallanor.service.ForceSyncService_;
import eu.rallanor.service.NotificationService_;
import eu.rallanor.task.statusgroup.sync.StatusGroupSyncAdapter;
import eu.rallanor.task.sync.TaskSync;
import eu.rallanor.task.track.TaskTrackService_;
import eu.rallanor.task.type.sync.TaskTypeSyncAdapter;
import eu.rallanor.task.unit.sync.TaskUnitSyncAdapter;
import eu.rallanor.task.user.sync.TaskUserSyncAdapter;
import eu.rallanor.tracking.TrackingService_;
import eu.rallanor.user.UserStore;
import eu.rallanor.user.settings.sync.UserSettingsSyncAdapter;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.IndeterminateProgressDialog;
import eu.rallanor.utils.PreferenceUtils;
import eu.rallanor.utils.ServiceUtils;
import eu.rallanor.utils.Utils;
import eu.cyvevel.utils.DialogUtils;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_start)
public class Start extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	@ViewById(R.id.trackid)
	EditText user;

	@ViewById(R.id.password)
	EditText pass;

	@ViewById(R.id.new_account)
	TextView newAccountButton;

	@ViewById(R.id.forgot_password)
	TextView forgotPassword;

	@ViewById(R.id.language)
	Button languageButton;

	@StringRes(R.string.delete_username)
	String delete_username;

	@StringRes(android.R.string.ok)
	String ok;

	@StringRes(R.string.cancel)
	String cancel;

	/**
	 * Saved across recreation under the key "expanded" and true by default, so a first launch
	 * shows the input fields; init reads it to choose between showMoreButtons and hideMoreButtons.
	 */
	@InstanceState
	boolean expanded = true;

	@ViewById(R.id.editFields)
	LinearLayout editFields;

	@ViewById(R.id.logIn)
	ImageButton logInButton;

	@ViewById(R.id.moreButton)
	ImageButton showMoreButton;

	@ViewById(R.id.more_logins)
	ImageButton moreLogins;

	@ViewById(R.id.mapPost)
	TextView linkText;

	@ViewById(R.id.googleLogIn)
	ImageButton googleLogin;
	
	@SystemService
	WindowManager mWindowManager;
	
	@Bean
	UserManager mUserManager;
	
	@Bean
	UserStore mUserStore;
	
	@Bean 
	TaskSync mTaskSync; 
	
	@Bean
	PreferenceUtils mPrefs;

	@Bean
	ServiceUtils mServiceUtils;
	
	@Bean
	EventBusProxy mEventBus;

	/**
	 * Filled from the default display in init; showLoginDialog reads its density to size the
	 * progress stroke.
	 */
	private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	/**
	 * Held weakly so this field does not keep the first-login info dialog alive; onDestroy hands
	 * it to DialogUtils.destroy.
	 */
	private WeakReference<Dialog> mDialog;
	/**
	 * Set in onCreate: true only when there is no saved state, i.e. not a recreation.
	 */
	private boolean mFirstRun = false;
	
	@StringArrayRes(R.array.all_languages)
	String[] mLanguages;
	
	/**
	 * Stores the chosen entry lowercased with Locale.US, so the result does not depend on the
	 * device locale. It then applies the locale and recreates the activity so every string reloads
	 * in the new language.
	 */
	private final DialogInterface.OnClickListener mLanguageSelectedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			mPrefs.setLanguage(mLanguages[which].toLowerCase(Locale.US));
			setLocale();
			Utils.recreate(Start.this);
		}
	};

	/**
	 * Shared by password and Google login. On success the username goes into mUserStore, where the
	 * "more logins" list reads it, before performLogin finishes the screen. Both paths dismiss the
	 * progress dialog and swallow any Throwable, so a dialog whose window is already gone cannot
	 * crash the callback.
	 */
	private final class LoginCallbackImpl implements UserManager.LoginCallback {
		private final ProgressDialog mDialog;

		public LoginCallbackImpl(ProgressDialog dialog) {
			mDialog = dialog;
		}

		@Override
		public void loggedIn(User user) {
			mUserStore.add(user.getUsername());
			performLogin(user);
			if (mDialog != null) {
				try {
					mDialog.dismiss();
				} catch (Throwable t) {
					// ignore
				}
			}
		}

		@Override
		public void loginFailed() {
			if (mDialog != null) {
				try {
					mDialog.dismiss();
				} catch (Throwable t) {
					// ignore
				}
			}
		}
	}

	@StringRes(R.string.error)
	String error;
	
	@StringRes(R.string.warning)
	String warning;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A null bundle means a fresh start rather than a restore after rotation or process death.
		mFirstRun = (savedInstanceState == null);
	}

	/**
	 * Start_ overrides this to post the request to the UI thread, so it is safe to call from init.
	 */
	@UiThread
	protected void requirePermissions() {
		PermissionUtility.requireLocationAndExternalStorageAndBluetoothPermissions(Start.this, R.string.external_storage_location_permission_rationale);
	}
	
	/**
	 * Runs from Start_.onViewChanged once every view field is bound, so no view is null here.
	 */
	@AfterViews
	void init() {
		// The locale is applied before any text is set, so the language button and dialogs use the
		// stored language.
		setLocale();
		languageButton.setText(mPrefs.getLanguage());
		final List<View> createViews = Arrays.asList(newAccountButton, googleLogin);
		for (final View view : createViews) {
			view.setOnClickListener(this);
		}


		linkText.setMovementMethod(LinkMovementMethod.getInstance());

		// With a stored last user, the name is filled in and an auto-login runs behind a progress
		// dialog. A null result means no auto-login happened and the screen stays. The isShowing
		// check covers a dialog that was never shown because the activity was finishing, or one
		// the user already cancelled.
		final String lastUser = mPrefs.getLastUser();
		if (!Strings.isNullOrEmpty(lastUser)) {
			user.setText(lastUser);

			final ProgressDialog dialog = showLoginDialog();
			mUserManager.tryAutoLogin(new Callback<User>() {
				@Override
				public void onCallback(User data) {
					if (data != null) {
						performLogin(data);
					}
					if (dialog != null && dialog.isShowing()) {
						try {
							dialog.dismiss();
						} catch (final Exception e) {
							// ignore
						}
					}
				}
			});
		}

		final Display disp = mWindowManager.getDefaultDisplay();
		disp.getMetrics(mDisplayMetrics);

		pass.setOnEditorActionListener(this);

		if (expanded) {
			showMoreButtons();
		} else {
			hideMoreButtons();
		}
		
		// The flag is written before the dialog appears, so the info is shown at most once even if
		// this screen is recreated right away.
		if (!mPrefs.getFirstLoginScreen() && !isFinishing()) {
			mPrefs.setFirstLoginScreen(true);
			mDialog = new WeakReference<>(DialogUtils.showInfoDialog(this, R.string.first_login_screen, null));
		}
		
		// Requested last, after the layout and dialogs are set up.
		requirePermissions();
	}

	@Override
	protected void onDestroy() {
		// Tears down the first-login dialog before super.onDestroy so it does not outlive the
		// window.
		DialogUtils.destroy(mDialog);
		super.onDestroy();
	}
	
	/**
	 * Order matters. The settings sync is keyed by the user id as a string. TabLayoutActivity
	 * starts with CLEAR_TOP, tracking on and the user's type. Then the LoginEvent is posted and
	 * the services and beacon manager start, with StatusTracking and the RFID observer checked
	 * again through startIfNotRunning. This screen finishes before initialize is queued, and that
	 * work runs 3000 ms later on a background thread.
	 */
	void performLogin(User data) {
		// start user settings sync
		UserSettingsSyncAdapter.requestSync(getApplicationContext(), String.valueOf(data.getUserId()));
		TabLayoutActivity_.intent(Start.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start_tracking(true).user_type(data.getType()).start();
		mEventBus.post(new LoginEvent());
		ForceSyncService_.intent(getApplicationContext()).start();
		NotificationService_.intent(getApplicationContext()).start();
		StatusTrackingService_.intent(getApplicationContext()).start();
		TaskTrackService_.intent(getApplicationContext()).start();
		BeaconServiceManager.sharedInstance().init(getApplicationContext());
		TrackingService_.intent(getApplicationContext()).start();
		mServiceUtils.startIfNotRunning(StatusTrackingService_.class);
		mServiceUtils.startIfNotRunning(RFIDFileObserverService_.class);
		StatusGroupSyncAdapter.requestSync(this, true, true);
		finish();
		initialize();

	}

	/**
	 * Start_ runs this on a background executor after a 3000 ms delay. It asks for task user, type
	 * and unit syncs, then a task sync called with false.
	 */
	@Background(delay = 3000)
	void initialize() {
		TaskUserSyncAdapter.requestSync(Start.this);
		TaskTypeSyncAdapter.requestSync(Start.this);
		TaskUnitSyncAdapter.requestSync(Start.this);
		mTaskSync.sync(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the stored locale every time the screen returns to the foreground.
		setLocale();
	}

	/**
	 * Lists stored usernames. A tap copies one into the username field. A long press closes the
	 * list and asks through removeUser whether to delete that name. An empty store only shows a
	 * "nothing found" toast.
	 */
	@Click(R.id.more_logins)
	void showOtherLoginDialog() {
		final List<String> users = mUserStore.load();
		if (!users.isEmpty()) {
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, users.toArray(new String[0]));

			AlertDialog ad = new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					final String username = adapter.getItem(which);
					user.setText(username);
				}
			}).setTitle(R.string.choose).create();
			ad.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
					final String username = adapter.getItem(position);
					removeUser(username);
					ad.dismiss();
					return true;
				}
			});
			ad.show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.nothing_found), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Only new_account and googleLogIn are registered to this listener in init; the other buttons
	 * get their own listeners in Start_.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.new_account:
			NewAccount_.intent(Start.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
			break;
		case R.id.googleLogIn:
			final ProgressDialog dialog = showLoginDialog();
			mUserManager.loginWithGoogle(this, new LoginCallbackImpl(dialog));
			break;
		}
	}

	void setLocale() {
		Utils.setLocale(this, mPrefs.getLanguage());
	}

	/**
	 * The email field also sends its editor action to onEditorAction, where any view other than
	 * the password field counts as an email, so pressing the keyboard action also requests the
	 * reset. The dialog is skipped while the activity is finishing.
	 */
	@Click(R.id.forgot_password)
	void forgotPassword() {
		final LinearLayout layout = new LinearLayout(Start.this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView textView = new TextView(Start.this);
		textView.setText(getResources().getString(R.string.forgot_password_info));
		final EditText input = new EditText(Start.this);
		input.setSingleLine();
		input.setHint(getResources().getString(R.string.forgot_password_email));
		input.setOnEditorActionListener(this);

		layout.addView(textView);
		layout.addView(input);
		if (!isFinishing()) {
			new AlertDialog.Builder(this).setView(layout).setPositiveButton(ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String email = input.getText().toString().trim();
					mUserManager.forgotPassword(email);
				}
			}).setNegativeButton(cancel, null).show();
		}
	}

	/**
	 * Both fields are trimmed, so spaces around the password are dropped. An empty username does
	 * nothing, but an empty password is still sent.
	 */
	@Click(R.id.logIn)
	void onLoginClick() {
		setLocale();
		final String username = user.getText().toString().trim();
		final String password = pass.getText().toString().trim();

		if (!Strings.isNullOrEmpty(username)) {
			final ProgressDialog dialog = showLoginDialog();

			mUserManager.login(username, password, new LoginCallbackImpl(dialog));

		}
	}

	/**
	 * The stroke width is 3 dp in pixels: density 2.0 gives 6 px. Cancelling the dialog also
	 * cancels the login in progress. When finishing, the dialog is returned without being shown,
	 * so callers must cope with a hidden dialog.
	 */
	private ProgressDialog showLoginDialog() {
		final ProgressDialog dialog = new IndeterminateProgressDialog(this, new SmoothProgressDrawable.Builder(this).interpolator(new AccelerateInterpolator()).strokeWidth(3.0F * mDisplayMetrics.density)
				.sectionsCount(5).separatorLength(4).build());
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				mUserManager.cancelLogin();
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);
		dialog.setMessage(null);
		dialog.setTitle(R.string.logging_in);
		if(!isFinishing()){
			dialog.show();
		}
		return dialog;
	}

	@Click(R.id.language)
	void showLanguageDialog() {
		setLocale();
		// A stored language not found in the array gives -1, which leaves no entry checked.
		final int index = Arrays.asList(mLanguages).indexOf(mPrefs.getLanguage());
		new AlertDialog.Builder(this)
		.setTitle(R.string.change_language)
		.setSingleChoiceItems(mLanguages, index, mLanguageSelectedListener)
		.create()
		.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 123 restarts this screen with its own intent: finish, then start again;
		// other codes go to the default handling.
		if (requestCode == 123) {
			final Intent intent = getIntent();
			finish();
			startActivity(intent);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Toggles based on the actual visibility of editFields, not on the expanded flag.
	 */
	@Click(R.id.moreButton)
	void showMoreButtons(View view) {
		if (editFields.getVisibility() == View.GONE) {
			showMoreButtons();
		} else {
			hideMoreButtons();
		}
	}

	/**
	 * Also sets expanded, so the saved state matches what is visible, and flips the arrow to point
	 * up.
	 */
	private void showMoreButtons() {
		editFields.setVisibility(View.VISIBLE);
		forgotPassword.setVisibility(View.VISIBLE);
		languageButton.setVisibility(View.VISIBLE);
		logInButton.setVisibility(View.VISIBLE);
		expanded = true;
		showMoreButton.setImageResource(R.drawable.arrow_up);
	}

	/**
	 * Mirror of showMoreButtons: it hides the same four views, clears expanded and shows the down
	 * arrow.
	 */
	private void hideMoreButtons() {
		editFields.setVisibility(View.GONE);
		forgotPassword.setVisibility(View.GONE);
		languageButton.setVisibility(View.GONE);
		logInButton.setVisibility(View.GONE);
		expanded = false;
		showMoreButton.setImageResource(R.drawable.arrow_down);
	}

	/**
	 * Handles every action id from two sources: the password field starts a login, and any other
	 * view, namely the forgot-password input, has its text treated as an email. Returning false
	 * leaves the event unconsumed, so default handling still runs.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		if (v.getId() == R.id.password) {
			onLoginClick();
		} else {
			String email = v.getText().toString().trim();
			mUserManager.forgotPassword(email);
		}

		return false;

	}
	
	/**
	 * Deletes only after confirmation, from both the local username store and the user manager. If
	 * the removed name matches the current username field once both are trimmed, both fields are
	 * cleared.
	 */
	void removeUser(final String username) {
		if (!isFinishing()) {
			new AlertDialog.Builder(this).setMessage(String.format(delete_username, username)).setPositiveButton(ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					mUserStore.delete(username);
					mUserManager.delete(username);
					if (user.getText().toString().trim().equals(username.trim())) {
						user.setText("");
						pass.setText("");
					}
				}
			}).setNegativeButton(cancel, null).create().show();
		}
	}
}
