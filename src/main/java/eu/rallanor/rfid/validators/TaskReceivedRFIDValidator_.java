/*
 * Subclass that loads the not-all-expected-RFID format string from a Context's resources into the
 * inherited field, so the parent can format messages; getInstance_ returns a fresh instance on
 * every call, and rebind swaps the Context and reloads the string.
 */
package eu.rallanor.rfid.validators;

import android.content.Context;
import android.content.res.Resources;

import eu.rallanor.R;

public final class TaskReceivedRFIDValidator_ extends TaskReceivedRFIDValidator {

    private Context context;

    private TaskReceivedRFIDValidator_(Context context) {
        this.context = context;
        init_();
    }

    public static TaskReceivedRFIDValidator_ getInstance_(Context context) {
        return new TaskReceivedRFIDValidator_(context);
    }

    private void init_() {
        Resources resources_ = context.getResources();
        mNotAllExpRFIDReadConst = resources_.getString(R.string.not_all_expected_rfid_read);
    }

    public void rebind(Context context) {
        this.context = context;
        init_();
    }

}
