package eu.rallanor.gcm.json;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message of the "send_report" action.
 * 
 */
public class SendReportMessage extends GcmMessage {

	public SendReportMessage() {
		// Nothing to do here.
	}

	@Override
	public void apply(final GcmMessageVisitor visitor) {		
		// No payload fields; the action value is the whole message.
		visitor.visit(this);
	}
}
