/*
 * Flat record of one logged action on a map object, with client, group, object, hash, version,
 * language, picture, image, coordinate and saved-flag values all set by the constructor. Extra
 * fields live in a separate map reached only through its setter and getter.
 */
package eu.rallanor.data;

import java.util.Map;

public class LogObject {
	public int _id;
	public String action;
	public String client_id;
	public int object_group_id;
	public String object_group_name;
	public String object_name;
	public int object_id;
	public String hash;
	public String version;
	public String language;
	public String picture_url;
	public String local_images;
	public String latitude;
	public String longitude;
	public String x;
	public String y;
	public int object_saved;

	public LogObject(int _id, String action, String client_id, int object_group_id, String object_group_name, String object_name, int object_id, String hash,
			String version, String language, String picture_url, String local_images, String latitude, String longitude, String x, String y, int object_saved) {
		super();
		this._id = _id;
		this.action = action;
		this.client_id = client_id;
		this.object_group_id = object_group_id;
		this.object_group_name = object_group_name;
		this.object_name = object_name;
		this.object_id = object_id;
		this.hash = hash;
		this.version = version;
		this.language = language;
		this.picture_url = picture_url;
		this.local_images = local_images;
		this.latitude = latitude;
		this.longitude = longitude;
		this.x = x;
		this.y = y;
		this.object_saved = object_saved;
	}
	
	/**
	 * Keeps the caller's map itself, not a copy, so later changes to that map show through
	 * getExtraFields.
	 */
	public void setExtraFields(Map<String, String> extraFields) {
		this.extraFields = extraFields;
	}

	public Map<String, String> getExtraFields() {
		return extraFields;
	}

	/**
	 * Null until setExtraFields is called, because the constructor does not set it.
	 */
	private Map<String, String> extraFields;
}
