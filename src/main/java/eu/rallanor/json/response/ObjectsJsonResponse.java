/*
 * Adds an objects list of MapObject entries to Status and Text. The list is null when the objects
 * key is missing.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.objects.data.MapObject;

public class ObjectsJsonResponse extends JsonResponse {

	private static final long serialVersionUID = -4823608591287008478L;

	@JsonProperty("objects")
	public ImmutableList<MapObject> objects;
}
