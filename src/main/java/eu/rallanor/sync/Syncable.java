/*
 * Contract for stored rows that carry a numeric id and their serialized JSON form.
 */
package eu.rallanor.sync;

public interface Syncable {
	
	Long getId();
	
	String getJsonObject();
}
