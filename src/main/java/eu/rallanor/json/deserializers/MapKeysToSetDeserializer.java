/*
 * Turns a JSON object into an immutable set of its key names and discards the values. For example,
 * {"a":1,"b":[2]} gives {a, b}. Any other value gives an empty set.
 */
package eu.rallanor.json.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Map;

public class MapKeysToSetDeserializer
		extends
		JsonDeserializer<ImmutableSet<String>> {

	@Override
	public ImmutableSet<String> deserialize(JsonParser p,
			DeserializationContext ctxt)
					throws IOException, JsonProcessingException {

		ImmutableSet.Builder<String> builder = ImmutableSet.builder();

		if (p.getCurrentToken() == JsonToken.START_OBJECT) {

			// Delegates to Jackson's standard Map deserializer, so values of any shape are fully
			// consumed and the parser ends past the object.
			Map<String, ?> deserialized = (Map<String, ?>) ctxt.findRootValueDeserializer(
					ctxt.constructType(Map.class)).deserialize(p, ctxt);

			builder.addAll(deserialized.keySet());
		} else {
			// For an array, skipChildren moves past its closing token so the next field reads
			// correctly. For a scalar, it does nothing.
			p.skipChildren();
		}

		return builder.build();
	}

}
