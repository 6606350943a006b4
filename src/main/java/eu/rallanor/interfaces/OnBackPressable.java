package eu.rallanor.interfaces;

/**
 * Implementers are asked first when back is pressed, before the default handling.
 */
public interface OnBackPressable {
	/** @return true if the back press event has been consumed */
	boolean onBackPressed();
}
