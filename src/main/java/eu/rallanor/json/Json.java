/*
 * Holds one shared, preconfigured Jackson ObjectMapper and hands out mappers, readers and writers
 * built from it. The static block runs once at class load. It sets lenient reading rules,
 * registers the polymorphic MapObject deserializer, the GeoPoint deserializer, the MapObject
 * subtype serializers and Guava collection support. Reads that need injectable values get a
 * private copy of the mapper. All other reads, and all writes, use the shared instance.
 */
package eu.rallanor.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import eu.rallanor.json.deserializers.GeoPointDeserializer;
import eu.rallanor.json.deserializers.MapObjectDeserializer;
import eu.rallanor.json.serializers.ComplexMapObjectSerializer;
import eu.rallanor.json.serializers.PointMapObjectSerializer;
import eu.rallanor.objects.data.ComplexMapObject;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.data.PointMapObject;

import org.osmdroid.util.GeoPoint;

/**
 * Jackson Json mapper helper
 */
public final class Json {

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	static {
		// JSON fields with no matching property are ignored rather than failing the read.
		OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		OBJECT_MAPPER.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
		// A lone value where a collection is expected is read as a one-element collection.
		OBJECT_MAPPER.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

		OBJECT_MAPPER.disable(SerializationFeature.INDENT_OUTPUT);

		OBJECT_MAPPER.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

		MapObjectDeserializer mapObjectDeserializer = new MapObjectDeserializer();
		// Key order matters: the MapObject deserializer checks keys in registration order and uses
		// the first one present. JSON holding both "lat" and "lat_lon" therefore becomes a
		// PointMapObject.
		mapObjectDeserializer.register("lat", PointMapObject.class);
		mapObjectDeserializer.register("lat_lon", ComplexMapObject.class);

		SimpleModule mapObjectModule = new SimpleModule(
				"PolymorphicMapObjectDeserializerModule");

		mapObjectModule.addDeserializer(MapObject.class, mapObjectDeserializer);
		mapObjectModule.addDeserializer(GeoPoint.class,
				new GeoPointDeserializer());

		mapObjectModule.addSerializer(PointMapObject.class,
				new PointMapObjectSerializer());
		mapObjectModule.addSerializer(ComplexMapObject.class,
				new ComplexMapObjectSerializer());

		OBJECT_MAPPER.registerModules(mapObjectModule);

		OBJECT_MAPPER.registerModule(new GuavaModule());
	}

	private Json() {
		// do nothing
	}

	/**
	 * With injectable values this sets them on a copy of the shared mapper, so they apply only to
	 * the returned mapper.
	 */
	public static ObjectMapper mapper(Object... ivs) {

		ObjectMapper mapper = OBJECT_MAPPER;

		// With no arguments, the shared mapper is returned as is. The copy keeps injectables from
		// leaking into every other caller.
		if (ivs.length > 0) {
			InjectableValues values = iv(ivs);
			mapper = OBJECT_MAPPER.copy().setInjectableValues(values);
		}
		return mapper;
	}

	private static InjectableValues iv(Object... ivs) {
		InjectableValues.Std std = new InjectableValues.Std();
		for (Object obj : ivs) {
			// Null arguments are skipped. Each remaining value is keyed by its runtime class, not
			// by any declared supertype.
			if (obj != null) {
				std.addValue(obj.getClass(), obj);
			}
		}
		return std;
	}

	public static ObjectReader reader(Class<?> vc, Object... ivs) {
		return mapper(ivs).readerFor(vc);
	}

	public static ObjectReader reader(TypeReference<?> vc, Object... ivs) {
		return mapper(ivs).readerFor(vc);
	}

	/**
	 * Always uses the shared mapper, because writing takes no injectable values.
	 */
	public static ObjectWriter writer() {
		return OBJECT_MAPPER.writer();
	}

}
