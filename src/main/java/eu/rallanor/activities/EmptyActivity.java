/*
 * Declares an Activity that adds nothing to the platform class.
 */
package eu.rallanor.activities;

import android.app.Activity;

public class EmptyActivity extends Activity {
}
