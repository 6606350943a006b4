/*
 * Shows a text message as a Crouton banner over the root Activity. The banner has no entrance
 * animation and an infinite duration, so it stays on screen until the user taps it, which hides
 * it.
 */
package eu.rallanor.notifiers;

import android.app.Activity;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class MissingRFIDWeightDisplayer {

	/**
	 * Filled only when the bean is built from an Activity context; otherwise it keeps its previous
	 * value, null on first build.
	 */
	@RootContext
	Activity mContext;

	/**
	 * Callers on any thread get the body run on the UI thread through the subclass override, which
	 * Crouton view work needs.
	 */
	@UiThread
	void showMessage(String message) {
		// Define a custom style that will hold the font color.
		de.keyboardsurfer.android.widget.crouton.Style style = new Style.Builder()
				.setConfiguration(
						new Configuration.Builder().setInAnimation(0) // disable
																		// animation
								.setDuration(Configuration.DURATION_INFINITE).build())
				.setBackgroundColorValue(0xFFFF4444).setTextColor(
						android.R.color.black).build();

		final Crouton crouton = Crouton.makeText(mContext, message, style);
		// A tap is the only shown way to dismiss it, since DURATION_INFINITE keeps it up
		// otherwise; the listener captures the final crouton.
		crouton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				crouton.hide();
			}
		});
		crouton.show();
	}

}
