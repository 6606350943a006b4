/*
 * Hosts an AttributeViewDialog for a task and a set of attribute codes, all taken from intent
 * extras, and finishes once that dialog is dismissed. The saved mDialogShown flag stops a
 * recreated activity from opening a second dialog.
 */
package eu.rallanor.task;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;

@EActivity
public class AttributeViewActivity extends FragmentActivity implements DialogInterface.OnDismissListener {

	public static final String STATUS_CHANGE_CALLBACK = "StatusChangeCallback";

	@InstanceState
	boolean mDialogShown = false;

  @Extra
  String[] attributes;

  @Extra
  long taskId;
  
  @Extra
  boolean invokeCallback;

	@AfterInject
	void init() {
		// init runs on every creation, including recreation, so the flag is what stops dialogs
		// from stacking up.
		if (!mDialogShown) {
			showDialog();
			mDialogShown = true;
		}
	}

  /**
   * ENQUEUE posts the call to the main thread instead of running it inline, so the dialog is shown
   * after the current creation step returns.
   */
  @UiThread(propagation=UiThread.Propagation.ENQUEUE)
  void showDialog() {
  	AttributeViewDialog_.builder()
  											.taskId(taskId)
  											.attributes(attributes)
  											.invokeCallback(invokeCallback)
  											.build()
  											.show(getSupportFragmentManager(), "AttributeView");
  }

	@Override
	public void onDismiss(DialogInterface di) {
		finish();
	}
}
