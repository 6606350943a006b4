package eu.rallanor.messaging.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.common.base.Strings;

import eu.rallanor.messaging.data.ServerMessage;
import eu.rallanor.messaging.views.server.ServerIncomingMessageView;
import eu.rallanor.messaging.views.server.ServerIncomingMessageView_;
import eu.rallanor.messaging.views.server.ServerMessageView;
import eu.rallanor.messaging.views.server.ServerOutgoingMessageView;
import eu.rallanor.messaging.views.server.ServerOutgoingMessageView_;

import java.util.ArrayList;

/**
 * Shows the messages of a conversation with the server: our own messages (empty sender) with the
 * outgoing layout, the others with the incoming one.
 */
public class ServerMessageAdapter extends ArrayAdapter<ServerMessage>
{
    public ServerMessageAdapter(final Context pContext, final ArrayList<ServerMessage> pMessages)
    {
        super(pContext, 0, pMessages);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        final ServerMessage message = getItem(position);
        final boolean outgoing = Strings.isNullOrEmpty(message.sender);

        // A recycled view of the other direction is replaced, since the two layouts differ.
        if (view == null
                || (outgoing && view instanceof ServerIncomingMessageView)
                || (!outgoing && view instanceof ServerOutgoingMessageView))
        {
            view = outgoing
                    ? ServerOutgoingMessageView_.build(getContext())
                    : ServerIncomingMessageView_.build(getContext());
        }

        ((ServerMessageView) view).bind(message);

        return view;
    }
}
