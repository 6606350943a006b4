package eu.rallanor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.common.base.Joiner;

import eu.rallanor.objects.data.MapObject;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

/**
 * Shows a map object's name and its extra fields, one "name: value" a line.
 */
@EFragment
public class ObjectInfoDialogFragment extends DialogFragment {

    @FragmentArg
    MapObject mapObject;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(mapObject.name)
                .setMessage(Joiner.on('\n').withKeyValueSeparator(": ").join(mapObject.extraFields))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
