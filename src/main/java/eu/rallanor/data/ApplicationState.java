/*
 * Two states the application can be in: foreground or background.
 */
package eu.rallanor.data;

public enum ApplicationState {
	FOREGROUND,
	BACKGROUND;
}
