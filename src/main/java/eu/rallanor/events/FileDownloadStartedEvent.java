/*
 * Holds the name of a file whose download has started, set by the constructor.
 */
package eu.rallanor.events;

public class FileDownloadStartedEvent {
	public String fileName;

	public FileDownloadStartedEvent(String fileName) {
		this.fileName = fileName;
	}
}
