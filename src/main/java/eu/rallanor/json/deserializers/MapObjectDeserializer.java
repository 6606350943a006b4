/*
 * Decides which MapObject subclass a JSON object becomes, based on which registered key it
 * contains. It first buffers the object as a tree, then re-reads that tree as the chosen class.
 * Keys are registered at setup through register.
 */
package eu.rallanor.json.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.collect.ImmutableMap;

import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.data.PointMapObject;

import java.io.IOException;
import java.util.Map;

public class MapObjectDeserializer extends StdDeserializer<MapObject> {

	private static final long serialVersionUID = 1281018985897839981L;

	private ImmutableMap<String, Class<? extends MapObject>> registry;

	public MapObjectDeserializer() {
		super(MapObject.class);
		registry = ImmutableMap.of();
	}

	/**
	 * Each call builds a new immutable map holding the old entries plus the new one. Registering a
	 * key that already exists makes build throw IllegalArgumentException.
	 */
	public void register(String key, Class<? extends MapObject> clazz) {
		registry = ImmutableMap.<String, Class<? extends MapObject>> builder()
				.putAll(registry)
				.put(key, clazz)
				.build();
	}

	@Override
	public MapObject deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {

		// The parser's codec must be an ObjectMapper, or this cast throws.
		ObjectMapper codec = (ObjectMapper) jp.getCodec();

		JsonNode root = codec.readTree(jp);

		// Used when no registered key is present.
		Class<? extends MapObject> clazz = PointMapObject.class;

		// Entries are visited in registration order, and the first key present wins.
		for (Map.Entry<String, Class<? extends MapObject>> entry : registry.entrySet()) {

			if (root.has(entry.getKey())) {
				clazz = entry.getValue();
				break;
			}

		}

		if (clazz == null) {
			return null;
		}

		// This deserializer is registered for MapObject exactly, so reading a concrete subclass
		// uses that class's own deserialization and does not loop back here.
		return codec.readValue(root.traverse(codec), clazz);
	}

}
