/*
 * GeoJSON Feature wrapper that ObjectNew.setFeature fills with type "Feature" and the object's
 * geometry.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectNewFeature {
    @JsonProperty("type")
    String type;

    @JsonProperty("geometry")
    ObjectNewGeom geometry;
}
