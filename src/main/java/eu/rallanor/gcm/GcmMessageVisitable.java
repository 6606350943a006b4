package eu.rallanor.gcm;

/**
 * Implemented by decoded messages to pick their own visit overload.
 */
public interface GcmMessageVisitable {
	public void apply(GcmMessageVisitor v);
}
