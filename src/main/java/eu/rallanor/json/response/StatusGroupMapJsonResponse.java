/*
 * Reads StatusGroups as a map from integer keys to StatusGroup, on top of Success, Errors and
 * access, and ignores unknown keys.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import eu.rallanor.task.data.StatusGroup;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusGroupMapJsonResponse extends ApiJsonResponse {

    /**
     * Empty by default, so lookups still work when StatusGroups is absent.
     */
    @JsonProperty("StatusGroups")
    public ImmutableMap<Integer, StatusGroup> statusGroupMap = ImmutableMap.of();
}
