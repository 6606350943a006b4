/*
 * String constants naming four kinds of referrer: task, message, object and new object.
 */
package eu.rallanor.data;

public interface DBFileInterface {
	public static final String REFERRER_TASK = "Task",
								REFERRER_MESSAGE = "Message",
								REFERRER_OBJECT = "Object",
								REFERRER_OBJECT_NEW = "ObjectNew";
}
