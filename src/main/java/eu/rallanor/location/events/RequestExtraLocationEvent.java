/*
 * Carries no data; its type alone signals the request.
 */
package eu.rallanor.location.events;

public class RequestExtraLocationEvent {

}
