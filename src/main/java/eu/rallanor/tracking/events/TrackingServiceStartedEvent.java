/*
 * Empty event posted on the default EventBus once TrackingService finishes its start-up steps.
 */
package eu.rallanor.tracking.events;

public class TrackingServiceStartedEvent {
}
