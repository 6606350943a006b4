/*
 * Reads a JSON array of GeoPoint objects into an immutable list. If the array is wrapped in an
 * outer array, the wrapper is removed first. Repeated points are removed, and first-seen order is
 * kept.
 */
package eu.rallanor.json.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import eu.rallanor.json.Json;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class GeoPointListDeserializer extends JsonDeserializer<List<GeoPoint>> {

	@Override
	public List<GeoPoint> deserialize(JsonParser jp, DeserializationContext ctx)
			throws IOException, JsonProcessingException {

		ObjectCodec codec = jp.getCodec();
		JsonNode root = codec.readTree(jp);
		// On an object node, or an empty array, this is null, so the root is used unchanged.
		JsonNode firstElement = root.get(0);

		// WORKAROUND: Find first array occurence to use it for deserialisation
		// then instead of root node

		if (firstElement != null && firstElement.isArray()) {
			// For example, [[{"lat":1,"lon":2}]] is read from its inner array. Only the first
			// element is checked, and any later elements of the outer array are ignored.
			root = firstElement;
		}

		// Remove duplicated values

		LinkedHashSet<GeoPoint> set = new LinkedHashSet<>(Json.mapper()
				.readValue(root.traverse(codec),
						new TypeReference<List<GeoPoint>>() {
						}));
		return ImmutableList.copyOf(set);
	}

}
