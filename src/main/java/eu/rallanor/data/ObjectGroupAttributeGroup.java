/*
 * JSON-bound group definition with an ID and a name read as strings, and a map of ColumnGroup
 * entries by integer key read from Attributes. Jackson binds fields of any visibility and skips
 * unknown keys. The class also carries the same constants as ObjectGroup: date format, status and
 * editable codes, time zone, style keys and delivery types.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.attributes.data.ColumnGroup;

import java.io.Serializable;
import java.util.Map;
import java.util.TimeZone;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectGroupAttributeGroup implements Serializable {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -4671598242504576798L;

	public static final String DATE_FORMAT = "YYYY-MM-DD";

	public static final int STATUS_NOT_STARTED = 0;
	public static final int STATUS_STARTED = 1;

	public static final int NOT_EDITABLE = 0;
	public static final int EDITABLE = 1;

	public static final String POSTSERVICE_GROUP = "post-service-tasks";

	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Europe/Riga");

	public static final String FILL_OPACITY = "fill_opacity";
	public static final String LINE_OPACITY = "line_opacity";
	public static final String LINE_WIDTH = "line_width";
	public static final String LINE_COLOR = "line_color";
	public static final String FILL_COLOR = "fill_color";

	public static final String DELIVERY_TYPE_PENDING = "pending";
	public static final String DELIVERY_TYPE_ECO_ADDRESSED = "eco_addressed";
	public static final String DELIVERY_TYPE_ADDRESSED = "addressed";
	public static final String DELIVERY_TYPE_UNADDRESSED = "unaddressed";
	public static final String DELIVERY_TYPE_REG_LETTER = "reg_letter";
	public static final String DELIVERY_TYPE_COURIER = "courier";

	@JsonProperty("ID")
	public String id;

	@JsonProperty("Name")
	public String name;

	/**
	 * Jackson's key deserializer turns the JSON object's string keys into these Integer keys.
	 */
	@JsonProperty("Attributes")
	public Map<Integer, ColumnGroup> columnGroups;

	public String source = "mappost-group";
}
