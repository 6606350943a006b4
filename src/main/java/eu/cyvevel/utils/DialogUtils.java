/*
 * Builds, shows and returns alert dialogs, so callers can hold on to them and later dismiss them
 * through destroy with a weak reference.
 */
package eu.cyvevel.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import eu.rallanor.R;
import eu.rallanor.listeners.DismissDialogOnClickListener;

import java.lang.ref.WeakReference;

public class DialogUtils {

    public static Dialog showErrorDialog(Context context, String msg) {
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.error).setMessage(msg).
                setPositiveButton(android.R.string.ok, new DismissDialogOnClickListener()).
                create();
        // Shown before returning, so the caller always gets a dialog that is already visible.
        dialog.show();
        return dialog;
    }

    public static Dialog showInfoDialog(Context context, int resID, DialogInterface.OnClickListener listener) {
        Dialog dialog = new AlertDialog.Builder(context).setTitle(R.string.info).setMessage(resID).
                setPositiveButton(android.R.string.ok, listener).
                create();
        dialog.show();
        return dialog;
    }

    /**
     * Does nothing if the reference is null or its dialog is already gone; after dismissing, it
     * clears the reference, so a second call is a no-op.
     */
    public static void destroy(WeakReference<Dialog> dialogRef) {
        if (dialogRef != null) {
            Dialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
                dialogRef.clear();
            }
        }
    }
}
