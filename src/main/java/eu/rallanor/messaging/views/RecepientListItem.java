/*
 * A list row showing a Recepient's caption and email and flagging unread messages. bind copies one
 * Recepient into the child views. The subclass whose name ends in an underscore must have looked
 * those views up and loaded both drawables before bind is called.
 */
package eu.rallanor.messaging.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.data.Recepient;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;

@EViewGroup(R.layout.recepients_list_element)
public class RecepientListItem extends LinearLayout {

	@DrawableRes(R.drawable.msg_active) Drawable mActiveDrawable;
	@DrawableRes(R.drawable.msg_passive) Drawable mPassiveDrawable;
	
	@ViewById(R.id.recepient_name) TextView mNameView;
	@ViewById(R.id.recepient_email) TextView mEmailView;
	@ViewById(R.id.status_image) ImageView mStatusView;
	@ViewById(R.id.unread_message_count) TextView mUnreadView;

	public RecepientListItem(Context context) {
		super(context);
	}

	public void bind(Recepient recepient) {
		mNameView.setText(recepient.caption);
		mEmailView.setText(recepient.email);
		// Any count above zero, such as 3, picks the active icon and shows "3". Zero or a negative
		// count picks the passive icon and sets the count view to GONE, so it takes no space in
		// the row.
		if (recepient.newMessages > 0) {
			mStatusView.setImageDrawable(mActiveDrawable);
			mUnreadView.setText(String.valueOf(recepient.newMessages));
			mUnreadView.setVisibility(View.VISIBLE);
		} else {
			mStatusView.setImageDrawable(mPassiveDrawable);
			mUnreadView.setVisibility(View.GONE);
		}
	}

}
