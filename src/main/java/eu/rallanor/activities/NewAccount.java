/*
 * Account sign-up form. Send, or any editor action on the password field, trims the email and
 * password and hands them to a background call to the data loader. The response comes back on the
 * UI thread. A status of 1 shows the server text and then returns to the start screen with the
 * activity stack cleared. A status of 0 shows the server's error text, and a null response or any
 * other status shows a no-network message. An IOException is shown through an error dialog, held
 * weakly and destroyed with the activity.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import eu.rallanor.R;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.listeners.DismissDialogOnClickListener;
import eu.rallanor.utils.MapPostDataLoader;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.new_account)
public class NewAccount extends Activity implements TextView.OnEditorActionListener {

	private final static String TAG = "NewAccount";

	@ViewById(R.id.email)
	EditText mEmail;

	@ViewById(R.id.pass)
	EditText mPass;

	@ViewById(R.id.nick)
	EditText mNick;

	@ViewById(R.id.send)
	Button sendButton;

	@ViewById(R.id.cancel)
	Button cancelButton;

	@Bean
	MapPostDataLoader dataLoader;
	
	/**
	 * Held weakly so the activity does not keep the error dialog alive; onDestroy hands it to
	 * DialogUtils for cleanup.
	 */
	private WeakReference<Dialog> mDialog;

	@AfterViews
	void init() {
		mPass.setOnEditorActionListener(this);
	}

	@Click(R.id.cancel)
	void cancel() {
		finish();
	}

	@Click(R.id.send)
	void sendCreateAccount() {

		// The nick field is bound but never read, so only the email and password are sent.
		String email = mEmail.getText().toString().trim();
		String pass = mPass.getText().toString().trim();

		createAccount(email, pass);

	}

	/**
	 * Runs on a background thread through the generated subclass. Only IOException is caught here;
	 * the response, including null, goes to postCreateAccount.
	 */
	@Background
	void createAccount(String email, String password) {

		try {
			postCreateAccount(dataLoader.createAccount(email, password));
		} catch (IOException e) {
			Log.e(TAG, "Error", e);
			showError(e.getMessage());
		}

	}
	
	@UiThread
	void showError(String error) {
		// Null or empty messages, and any error that arrives while the activity is finishing, show
		// nothing.
		if (!Strings.isNullOrEmpty(error)  && !isFinishing()) {
			mDialog = new WeakReference<Dialog>(DialogUtils.showErrorDialog(this, error));
		}
	}
	
	@Override
	protected void onDestroy() {
		DialogUtils.destroy(mDialog);
		super.onDestroy();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Returning false leaves the editor's default handling for the action in place after the
		// request is sent.
		sendCreateAccount();

		return false;
	}

	@UiThread
	void postCreateAccount(JsonResponse response) {

		// No dialog is shown once the activity is finishing.
		if (isFinishing()) {
			return;
		}

		// A status of 1 means success. The message comes from the response text, and OK leads back
		// to the start screen.
		if (response != null && response.status == 1) {

			final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					// FLAG_ACTIVITY_CLEAR_TOP returns to an existing start screen and removes the
					// activities above it, including this one.
					Start_.intent(NewAccount.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();					
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setTitle(R.string.info).setMessage(response.text);

			AlertDialog alert = builder.create();

			alert.show();
		} else {

			final DialogInterface.OnClickListener clickListener = new DismissDialogOnClickListener();

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(
					"OK", clickListener).setTitle(R.string.error);
			// A status of 0 carries a server message. A null response or any other status falls
			// back to the no-network text.
			if (response != null && response.status == 0) {
				builder.setMessage(response.text);
			} else {
				builder.setMessage(R.string.no_net);
			}

			AlertDialog alert = builder.create();

			alert.show();
		}
	}
}
