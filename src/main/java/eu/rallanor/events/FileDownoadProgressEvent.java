/*
 * Pairs a downloaded amount with its total as longs; any fraction computed from them needs a check
 * for a zero total.
 */
package eu.rallanor.events;

public class FileDownoadProgressEvent {
	public long downloaded;
	public long total;

	public FileDownoadProgressEvent(long downloaded, long total) {
		this.downloaded = downloaded;
		this.total = total;
	}
}
