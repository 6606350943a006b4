/*
 * Writes a ComplexMapObject as one JSON object with a fixed set of keys: group id, object id,
 * type, picture id, a lat_lon array of point objects, attributes, style settings and name. Scalar
 * fields are written directly, while extraFields and styleSettings go back through Jackson's
 * serializers for their runtime types.
 */
package eu.rallanor.json.serializers;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import eu.rallanor.objects.data.ComplexMapObject;

import java.io.IOException;

import org.osmdroid.util.GeoPoint;

public class ComplexMapObjectSerializer extends StdSerializer<ComplexMapObject> {

	public ComplexMapObjectSerializer() {
		super(ComplexMapObject.class);
	}

	@Override
	public void serialize(ComplexMapObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
			JsonGenerationException {

		jgen.writeStartObject();
		// A missing group is written as an explicit JSON null, so the group_id key is present
		// either way.
		if (value.groupID == null) {
			jgen.writeNullField("group_id");
		} else {
			jgen.writeNumberField("group_id", value.groupID.intValue());
		}
		jgen.writeStringField("object_id", value.id);
		jgen.writeStringField("type", String.valueOf(value.type));
		jgen.writeStringField("pic_upload_id", value.imgUrl);

		jgen.writeArrayFieldStart("lat_lon");
		// A null point list still yields an empty array. Each point's coordinates are written as
		// strings, so 48.2 becomes "48.2".
		if (value.geoPoints != null) {
			for (GeoPoint point : value.geoPoints) {
				jgen.writeStartObject();
				jgen.writeStringField("lat", String.valueOf(point.getLatitude()));
				jgen.writeStringField("lon", String.valueOf(point.getLongitude()));
				jgen.writeEndObject();
			}
		}
		jgen.writeEndArray();

		jgen.writeObjectField("Attributes", value.extraFields);
		jgen.writeObjectField("style_settings", value.styleSettings);
		jgen.writeStringField("object_name", value.name);

		jgen.writeEndObject();
	}
}
