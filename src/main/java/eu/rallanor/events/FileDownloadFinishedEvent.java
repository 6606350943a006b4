package eu.rallanor.events;

/**
 * 
 * Download process was completed
 *
 */
public class FileDownloadFinishedEvent {
	
}
