package eu.rallanor.events;

/**
 * 
 * File downloading from web was cancelled
 *
 */
public class FileDownloadCancelledEvent {
	
}
