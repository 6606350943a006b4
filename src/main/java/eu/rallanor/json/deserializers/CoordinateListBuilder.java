/*
 * Reads a JSON array of number pairs, such as [[1.5,2.5],[3,4]], into an immutable list of
 * Coordinate. Each Coordinate takes the first and second numbers of a pair, in that order.
 */
package eu.rallanor.json.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableList;

import eu.midetec.maps.Coordinate;

import java.io.IOException;

public class CoordinateListBuilder extends
		JsonDeserializer<ImmutableList<Coordinate>> {

	@Override
	public ImmutableList<Coordinate> deserialize(JsonParser jp,
			DeserializationContext ctxt) throws IOException,
			JsonProcessingException {
		ObjectCodec oc = jp.getCodec();
		JsonNode root = oc.readTree(jp);
		ImmutableList.Builder<Coordinate> builder = ImmutableList.builder();
		// A root that is not an array gives an empty list. Elements that are not arrays are
		// skipped, and entries after the second in a pair are ignored.
		if (root.isArray()) {
			for (JsonNode node : root) {
				if (node.isArray()) {
					builder.add(new Coordinate(node.get(0).asDouble(), node
							.get(1).asDouble()));
				}
			}
		}
		return builder.build();
	}

}
