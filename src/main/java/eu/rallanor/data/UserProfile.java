/*
 * Holds a user's picture URL, name and motto, mapped by Jackson.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserProfile {
	@JsonProperty
	public String picture_url;
	@JsonProperty
	public String name;
	@JsonProperty
	public String moto;
	
	
}
