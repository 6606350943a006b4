/*
 * Outgoing server message that reuses the parent's binding unchanged, only with the
 * outgoing_message layout.
 */
package eu.rallanor.messaging.views.server;

import android.content.Context;

import eu.rallanor.R;

import org.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.outgoing_message)
public class ServerOutgoingMessageView extends ServerMessageView {

	public ServerOutgoingMessageView(Context context) {
		super(context);
	}

}
