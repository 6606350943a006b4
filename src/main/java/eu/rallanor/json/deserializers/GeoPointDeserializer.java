/*
 * Builds an osmdroid GeoPoint from the "lat" and "lon" fields of a JSON object.
 */
package eu.rallanor.json.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.osmdroid.util.GeoPoint;

public class GeoPointDeserializer extends JsonDeserializer<GeoPoint> {

	@Override
	public GeoPoint deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		ObjectCodec oc = jp.getCodec();
		JsonNode root = oc.readTree(jp);
		// Values that cannot be converted fall back to 0, so {"lat":"x","lon":2} gives (0, 2).
		// Both keys must be present, because get returns null for a missing one.
		return new GeoPoint(root.get("lat").asDouble(0), root.get("lon").asDouble(0));
	}

}
