/*
 * Describes a named group of statuses read from JSON: its statuses keyed by status ID, and the set
 * of IDs listed as final. Both collections start empty, so a group that lacks them can still be
 * iterated without null checks.
 */
package eu.rallanor.task.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusGroup {
    @JsonProperty("StatusGroupID")
    public int id;

    @JsonProperty("Name_EN")
    public String nameEn;

    @JsonProperty("Name_LV")
    public String nameLv;
    
    @JsonProperty("Name_RU")
    public String nameRu;
    
    @JsonProperty("Description")
    public String description;
    
    @JsonProperty("StatusList")
    public ImmutableMap<Integer, Status> statuses = ImmutableMap.of();

    @JsonProperty("FinalStatusID")
    public ImmutableSet<Integer> finalStatuses = ImmutableSet.of();
}
