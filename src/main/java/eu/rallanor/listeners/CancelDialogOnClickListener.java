/*
 * Cancels the dialog on any button press, which also fires its cancel listener.
 */
package eu.rallanor.listeners;

import android.content.DialogInterface;

public class CancelDialogOnClickListener implements DialogInterface.OnClickListener {
	@Override
  public void onClick(final DialogInterface dialog, final int which) {
		dialog.cancel();
	}
}
