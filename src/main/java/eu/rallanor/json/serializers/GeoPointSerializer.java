/*
 * Writes a GeoPoint's latitude and longitude as two string fields, such as "lat":"48.2". It writes
 * no start or end object, so the generator must already be inside an open JSON object, and the two
 * fields are merged into it.
 */
package eu.rallanor.json.serializers;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

import org.osmdroid.util.GeoPoint;

public class GeoPointSerializer extends StdSerializer<GeoPoint> {

  public GeoPointSerializer() {
    super(GeoPoint.class);
  }

  @Override
  public void serialize(GeoPoint point, JsonGenerator jgen, SerializerProvider provider) throws IOException,
      JsonGenerationException {
    jgen.writeStringField("lat", String.valueOf(point.getLatitude()));
    jgen.writeStringField("lon", String.valueOf(point.getLongitude()));
  }
}
