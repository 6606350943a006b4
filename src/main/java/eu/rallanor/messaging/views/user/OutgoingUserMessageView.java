/*
 * View for outgoing messages, pairing the outgoing_message layout with the binding and thumbnail
 * logic of UserMessageView.
 */
package eu.rallanor.messaging.views.user;

import android.content.Context;

import eu.rallanor.R;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.outgoing_message)
public class OutgoingUserMessageView extends UserMessageView
{
    public OutgoingUserMessageView(Context context)
    {
        super(context);
    }
}
