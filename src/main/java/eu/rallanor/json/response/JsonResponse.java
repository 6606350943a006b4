/*
 * Base class for responses that carry a numeric Status code and a Text message.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class JsonResponse implements Serializable {

	private static final long serialVersionUID = 3236566424999215692L;

	@JsonProperty("Status")
	public int status = -1;

	@JsonProperty("Text")
	public String text = "";

	/**
	 * Returns a new instance each time, with Status set to -1 and Text empty.
	 */
	public static JsonResponse empty() {
		return new JsonResponse();
	}
}
