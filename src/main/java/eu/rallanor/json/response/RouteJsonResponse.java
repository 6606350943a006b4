/*
 * Maps a route body with short keys: p is a point list built by CoordinateListBuilder, l and t are
 * whole-number distance and time, and w lists per-point details.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableList;

import eu.midetec.maps.Coordinate;
import eu.rallanor.json.deserializers.CoordinateListBuilder;

public class RouteJsonResponse {
    @JsonProperty("p")
    @JsonDeserialize(using = CoordinateListBuilder.class)
    public ImmutableList<Coordinate> points;

    @JsonProperty("l")
    public int distance;

    @JsonProperty("t")
    public int time;

    @JsonProperty("w")
    public ImmutableList<PointInfo> info;

    /**
     * One entry of w, in which km is read as a double while min is an int.
     */
    public static class PointInfo {
        @JsonProperty("i")
        public int index;
        @JsonProperty("real_index")
        public int realIndex;
        @JsonProperty("address")
        public String address;
        @JsonProperty("min")
        public int time;
        @JsonProperty("km")
        public double distance;
    }
}
