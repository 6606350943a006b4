/*
 * Compile-only stand-in for the Google sample library's ProximityBeacon client: the members
 * ASEDSTService compiles against, with empty bodies. Nothing in the app makes a client (nothing
 * calls ASEDSTService.setClient_ProjectId), so no call reaches them.
 */
package com.google.sample.libproximitybeacon;

import org.json.JSONObject;

import okhttp3.Callback;

public class ProximityBeacon {

	public void registerBeacon(Callback callback, JSONObject beacon, String projectId) {
	}

	public void getEphemeralIdRegistrationParams(Callback callback) {
	}

	public void getBeacon(Callback callback, String beaconName, String projectId) {
	}
}
