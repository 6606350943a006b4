/*
 * One traffic segment read from JSON through a custom deserializer, holding drive times, a color,
 * a name, its polyline points and the bounding region that TrafficManager merges.
 */
package eu.midetec.android.traffic;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import eu.midetec.maps.Region;
import eu.rallanor.json.deserializers.TrafficInfoDeserializer;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

@JsonDeserialize(using = TrafficInfoDeserializer.class)
public class TrafficInfo implements Serializable {
	private static final long serialVersionUID = 1940298005232834354L;

	public int driveTime;
	public int normalDriveTime;
	public int color;

	public String name;
	public GeoPoint coordinates[];

	public Region region;
}
