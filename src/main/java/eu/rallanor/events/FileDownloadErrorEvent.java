package eu.rallanor.events;

/**
 * 
 * Some exception occurred while downloading file
 *
 */
public class FileDownloadErrorEvent {
	public Exception exception;

	/**
	 * Carries the exception raised while downloading, exactly as it was passed in.
	 */
	public FileDownloadErrorEvent(Exception exception) {
		this.exception = exception;
	}
}
