/*
 * Stand-in for the Google sample library's ProximityBeacon client: only the members this app
 * calls. Calls the Proximity Beacon REST API (v1beta1) over OkHttp 3, authorised with an OAuth 2
 * access token; each call is asynchronous and reports to the okhttp3.Callback passed in.
 */
package com.google.sample.libproximitybeacon;

import org.json.JSONObject;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ProximityBeacon {

	/** The API's base URL; every call is relative to it. */
	public static final String ENDPOINT = "https://proximitybeacon.googleapis.com/v1beta1/";

	private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

	private final OkHttpClient mHttpClient = new OkHttpClient();
	private final HttpUrl mEndpoint;
	private final String mAccessToken;

	/**
	 * @param endpoint base URL of the API, normally {@link #ENDPOINT}
	 * @param accessToken OAuth 2 access token with the proximity beacon scope
	 */
	public ProximityBeacon(String endpoint, String accessToken) {
		mEndpoint = HttpUrl.parse(endpoint);
		mAccessToken = accessToken;
	}

	/**
	 * Registers a beacon (POST beacons:register) in the project.
	 */
	public void registerBeacon(Callback callback, JSONObject beacon, String projectId) {
		HttpUrl url = mEndpoint.newBuilder()
				.addPathSegment("beacons:register")
				.addQueryParameter("projectId", projectId)
				.build();
		enqueue(new Request.Builder().url(url)
				.post(RequestBody.create(MEDIA_TYPE_JSON, beacon.toString())), callback);
	}

	/**
	 * Fetches the service's parameters for registering an Eddystone-EID beacon (GET eidparams).
	 */
	public void getEphemeralIdRegistrationParams(Callback callback) {
		HttpUrl url = mEndpoint.newBuilder().addPathSegment("eidparams").build();
		enqueue(new Request.Builder().url(url).get(), callback);
	}

	/**
	 * Fetches one beacon by its name ("beacons/" + type + "!" + id) in the project.
	 */
	public void getBeacon(Callback callback, String beaconName, String projectId) {
		// The name's '/' separates path segments; its '!' stays as is.
		HttpUrl url = mEndpoint.newBuilder()
				.addPathSegments(beaconName)
				.addQueryParameter("projectId", projectId)
				.build();
		enqueue(new Request.Builder().url(url).get(), callback);
	}

	private void enqueue(Request.Builder request, Callback callback) {
		request.header("Authorization", "Bearer " + mAccessToken)
				.header("Accept", "application/json");
		mHttpClient.newCall(request.build()).enqueue(callback);
	}
}
