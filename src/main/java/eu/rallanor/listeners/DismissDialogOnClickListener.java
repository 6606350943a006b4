package eu.rallanor.listeners;

import android.content.DialogInterface;

/**
 * Dismisses the dialog whichever button was pressed.
 */
public class DismissDialogOnClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {
    try {
      dialog.dismiss();
    } catch (Throwable t) {
      // dismissing may fail; errors are deliberately ignored
    }
  }
}
