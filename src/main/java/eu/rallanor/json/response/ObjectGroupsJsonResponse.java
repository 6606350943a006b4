/*
 * Adds the object_groups list of ObjectGroup entries to Status and Text, and the list is null when
 * the key is absent.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.data.ObjectGroup;

public class ObjectGroupsJsonResponse extends JsonResponse {

	private static final long serialVersionUID = -2388453480213347918L;

	@JsonProperty("object_groups")
	public ImmutableList<ObjectGroup> groups;

}
