package eu.rallanor.events;

/**
 * New marker was saved and added to map/list
 *
 */
public class LatrapsAddedNewChildEvent {

}
