/*
 * View for incoming messages, pairing the incoming_message layout with the binding and thumbnail
 * logic of UserMessageView.
 */
package eu.rallanor.messaging.views.user;

import android.content.Context;

import eu.rallanor.R;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.incoming_message)
public class IncomingUserMessageView extends UserMessageView
{
    public IncomingUserMessageView(Context context)
    {
        super(context);
    }
}
