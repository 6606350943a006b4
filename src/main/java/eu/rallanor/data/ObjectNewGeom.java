/*
 * GeoJSON geometry type plus a flat coordinates list in [longitude, latitude] order, which
 * ObjectNew reads by index.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectNewGeom {

    @JsonProperty("type")
    public String type;

    @JsonProperty("coordinates")
    public List<Double> coordinates;
}
