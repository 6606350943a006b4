/*
 * Progress dialog in horizontal style whose indeterminate animation is drawn by the supplied
 * SmoothProgressDrawable instead of the platform default.
 */
package eu.rallanor.utils;

import android.app.ProgressDialog;
import android.content.Context;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

public class IndeterminateProgressDialog extends CustomProgressDialog {

	public IndeterminateProgressDialog(Context context,
			SmoothProgressDrawable drawable) {
		super(context, 8, 8);
		setIndeterminate(true);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setIndeterminateDrawable(drawable);
	}
}
