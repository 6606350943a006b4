/*
 * Adds the numeric id and the send_time string of a sent message to Status and Text.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SendMessageJsonResponse extends JsonResponse {

	private static final long serialVersionUID = 4039002836838790342L;

	@JsonProperty("id")
	public int id;

	@JsonProperty("send_time")
	public String sendTime;

}
