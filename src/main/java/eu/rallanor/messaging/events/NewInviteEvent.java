/*
 * Immutable event carrying the username connected with a new invite.
 */
package eu.rallanor.messaging.events;

public class NewInviteEvent {

	private final String mUsername;

	public NewInviteEvent(String username) {
		this.mUsername = username;
	}

	public String getUsername() {
		return mUsername;
	}

}
