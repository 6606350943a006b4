/*
 * Immutable event carrying a message's text, username and device id. The device id is a boxed
 * Integer, so it may be null.
 */
package eu.rallanor.messaging.events;

public class NewMessageEvent {

	private final String mMessage;
	private final String mUsername;
	private final Integer mDeviceId;

	public NewMessageEvent(String message, String username, Integer deviceId) {
		this.mMessage = message;
		this.mUsername = username;
		this.mDeviceId = deviceId;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getUsername() {
		return mUsername;
	}

	public Integer getDeviceId() {
		return mDeviceId;
	}

}
