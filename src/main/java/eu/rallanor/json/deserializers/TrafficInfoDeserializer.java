/*
 * Fills a TrafficInfo from a JSON object. It reads the name, the current and normal drive times, a
 * bounding Region, an opaque colour, and a point list from "data". Each "data" pair is converted
 * to a GeoPoint by Coordinate.LKS2GeoPoint. Every field read with get must be present, because a
 * missing key returns null and the call on it fails.
 */
package eu.rallanor.json.deserializers;

import android.graphics.Color;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.collect.Lists;

import eu.midetec.android.traffic.TrafficInfo;
import eu.midetec.maps.Coordinate;
import eu.midetec.maps.Region;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class TrafficInfoDeserializer extends StdDeserializer<TrafficInfo> {

	private static final long serialVersionUID = 5127343245739522021L;

	public TrafficInfoDeserializer() {
		super(TrafficInfo.class);
	}

	@Override
	public TrafficInfo deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		TrafficInfo trafficInfo = new TrafficInfo();

		ObjectCodec codec = jp.getCodec();
		JsonNode root = codec.readTree(jp);

		trafficInfo.name = root.get("name").textValue();
		trafficInfo.driveTime = root.get("drive_time").asInt();
		trafficInfo.normalDriveTime = root.get("normal_drive_time").asInt();
		// Region receives the bounds as min_x, max_y, max_x, min_y, in that order. Reordering them
		// changes which value each constructor parameter gets.
		trafficInfo.region = new Region(
				root.get("min_x").asDouble(),
				root.get("max_y").asDouble(),
				root.get("max_x").asDouble(),
				root.get("min_y").asDouble());
		// Alpha is fixed at 0xFF, so the colour is always opaque. For example, r=255, g=0, b=0
		// gives 0xFFFF0000. Non-numeric parts become 0.
		trafficInfo.color = Color.argb(0xFF, root.get("r").asInt(), root
				.get("g").asInt(), root.get("b").asInt());
		List<GeoPoint> listCoor = Lists.newArrayList();
		for (Iterator<JsonNode> i = root.get("data").elements(); i.hasNext();) {
			JsonNode n = i.next();
			// Only the first two numbers of each pair are used, in order. Entries after the second
			// are ignored.
			listCoor.add(Coordinate.LKS2GeoPoint(n.get(0).asDouble(), n
					.get(1).asDouble()));
		}
		// An empty "data" array gives an empty coordinates array, not null.
		trafficInfo.coordinates = listCoor.toArray(new GeoPoint[0]);

		return trafficInfo;
	}
}
