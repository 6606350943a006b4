/*
 * Reads the same object_groups key as ObjectGroupsJsonResponse, but into a plain List of
 * ObjectGroupNew. It shares that class's serialVersionUID value.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.data.ObjectGroupNew;

import java.util.List;

public class ObjectGroupsNewJsonResponse extends JsonResponse {

	private static final long serialVersionUID = -2388453480213347918L;

	@JsonProperty("object_groups")
	public List<ObjectGroupNew> groups;

}
