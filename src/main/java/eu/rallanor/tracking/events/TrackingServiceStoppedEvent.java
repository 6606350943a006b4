/*
 * Empty event posted on the default EventBus each time TrackingService runs its stop routine.
 */
package eu.rallanor.tracking.events;

public class TrackingServiceStoppedEvent {
}
