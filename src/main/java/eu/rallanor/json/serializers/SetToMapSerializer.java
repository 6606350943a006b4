/*
 * Serializes a set of strings as a JSON object whose keys are the set elements and whose values
 * are all empty strings, so {a, b} becomes {"a":"","b":""}.
 */
package eu.rallanor.json.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

public class SetToMapSerializer extends JsonSerializer<ImmutableSet<String>> {

  @Override
  public void serialize(ImmutableSet<String> value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
      JsonProcessingException {
    // Maps.asMap gives a map view over the set, and the keys keep the set's iteration order.
    Map<String, String> map = Maps.asMap(value, Functions.constant(""));
    provider.defaultSerializeValue(map, jgen);
  }

}
