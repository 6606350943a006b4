package eu.rallanor.decorators;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

/**
 * A title and a message with an OK button; OK is reported to the activity, which must be an
 * {@link OkListener}.
 */
@EFragment
public class OkDialogFragment extends DialogFragment {

    @FragmentArg
    String title;

    @FragmentArg
    String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OkListener) getActivity()).onOk();
                    }
                })
                .create();
    }

    public interface OkListener {
        void onOk();
    }
}
