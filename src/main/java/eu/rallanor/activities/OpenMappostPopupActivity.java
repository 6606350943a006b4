/*
 * Shows a single button labelled with the open_mappost string. Tapping it brings the tab screen to
 * the front when a user is logged in, and closes this popup in both cases.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import eu.rallanor.R;
import eu.rallanor.managers.UserManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public class OpenMappostPopupActivity extends Activity {

	@Bean UserManager mUserManager;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		Button button = new Button(this);
		button.setText(R.string.open_mappost);
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mUserManager.getLoggedInUser() != null){
					// REORDER_TO_FRONT moves an existing tab activity in the task to the top
					// instead of stacking a new copy.
					TabLayoutActivity_.intent(OpenMappostPopupActivity.this)
						.flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
						.start();
				}
				finish();
			}
		});
		
		setContentView(button);
	}
}
