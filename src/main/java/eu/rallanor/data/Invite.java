/*
 * Invite record that Jackson maps to and from JSON under snake_case keys. The local sent flag is
 * kept out of JSON and starts false. A comparator orders invites by send time.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

public class Invite {
	/**
	 * Compares sendTime as plain strings, character by character; a null sendTime on the left-hand
	 * invite throws NullPointerException.
	 */
	public static final Comparator<Invite> INVITE_SENT_TIME_COMPARABLE = new Comparator<Invite>() {
		@Override
		public int compare(Invite lhs, Invite rhs) {
			return lhs.sendTime.compareTo(rhs.sendTime);
		}
	};

	@JsonIgnore
	public boolean sent = false;

	@JsonProperty("id")
	public String id;

	@JsonProperty("invitee_email")
	public String email;
	
	@JsonProperty("send_time")
	public String sendTime;
	
	@JsonProperty("receive_time")
	public String receiveTime;
	
	@JsonProperty("confirmed")
	public String confirmed;
	
	public Invite() {
	}

	public Invite(boolean sent, String id, String email, String sendTime, String receiveTime, String confirmed) {
		this.sent = sent;
		this.id = id;
		this.email = email;
		this.sendTime = sendTime;
		this.receiveTime = receiveTime;
		this.confirmed = confirmed;
	}
}
