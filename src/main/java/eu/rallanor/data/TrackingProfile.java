/*
 * Lists the named tracking profiles, from ULTRA down to ECONOMY and ODOMETER.
 */
package eu.rallanor.data;

public enum TrackingProfile {
	ULTRA, OFTEN, MEDIUM , RARE, ECONOMY, ODOMETER;
};
