/*
 * The properties of Settings are read from the top level of the body, next to Status and Text,
 * rather than from a nested object.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import eu.rallanor.data.Settings;

public class UserSettingsJsonResponse extends JsonResponse {

	private static final long serialVersionUID = -8986327481150100725L;

	@JsonUnwrapped
	public Settings settings;
}
