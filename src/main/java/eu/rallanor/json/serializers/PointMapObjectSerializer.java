/*
 * Writes a PointMapObject as a flat JSON object with the same group, id, type, picture,
 * attributes, style and name keys as the complex-object serializer. Its one coordinate pair is
 * written as top-level lon and lat strings instead of a lat_lon array.
 */
package eu.rallanor.json.serializers;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import eu.rallanor.objects.data.PointMapObject;

import java.io.IOException;

public class PointMapObjectSerializer extends StdSerializer<PointMapObject> {

  public PointMapObjectSerializer() {
    super(PointMapObject.class);
  }

  @Override
  public void serialize(PointMapObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
      JsonGenerationException {
    jgen.writeStartObject();
    // A null group is written as an explicit null, so the group_id key always appears.
    if(value.groupID == null) {
      jgen.writeNullField("group_id");
    }
    else {
      jgen.writeNumberField("group_id", value.groupID.intValue());
    }
    jgen.writeStringField("object_id", value.id);
    jgen.writeStringField("type", String.valueOf(value.type));
    jgen.writeStringField("pic_upload_id", value.imgUrl);

    // Longitude is written before latitude, and the key order in the output follows these calls.
    jgen.writeStringField("lon", String.valueOf(value.getPoint().getLongitude()));
    jgen.writeStringField("lat", String.valueOf(value.getPoint().getLatitude()));
    jgen.writeObjectField("Attributes", value.extraFields);

    jgen.writeObjectField("style_settings", value.styleSettings);
    jgen.writeStringField("object_name", value.name);

    jgen.writeEndObject();
  }

}
