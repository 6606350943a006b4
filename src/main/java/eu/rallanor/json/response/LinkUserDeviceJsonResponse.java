/*
 * Adds a device_id string to the Status and Text fields, and it is null when absent.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LinkUserDeviceJsonResponse extends JsonResponse {

	private static final long serialVersionUID = -848923772878398847L;

	@JsonProperty("device_id")
	public String deviceId;

}
