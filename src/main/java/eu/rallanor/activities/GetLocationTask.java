/*
 * Geocodes a place name on a background thread and inspects the resulting address on the main
 * thread. doInBackground sends the first string argument as an address query to the geocoding JSON
 * service through the shared OkHttp client. readAddress copies the first result's formatted
 * address, locality, region, country and coordinates into an android.location.Address.
 * onPostExecute picks a display name from that address in order of preference and shows a
 * nothing-found toast when none of those fields is set. Network and parsing failures are logged
 * rather than thrown.
 */
package eu.rallanor.activities;

import android.content.Context;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import eu.rallanor.R;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MapPostDataLoader_;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class GetLocationTask extends AsyncTask<String, Void, Address> {
    private final static String TAG = "GetLocationTask";

    private final Context mContext;

    /**
     * Supplies the OkHttpClient whose settings the request reuses.
     */
    private final MapPostDataLoader mDataLoader;

    public GetLocationTask(Context context) {
        super();
        mContext = context;
        mDataLoader = MapPostDataLoader_.getInstance_(mContext);
    }

    @Override
    protected Address doInBackground(String... place) {
        // execute needs at least one place; any further arguments are ignored.
        return getLocationInfo(place[0]);
    }

    @Override
    protected void onPostExecute(Address result) {

        // The result is null when the request failed, the reply was not 200 or the body was not a
        // JSON object, and such a result is ignored.
        if (result != null) {
            String bestName = null;
            String secondName = null;

            if (null != result.getAddressLine(1)) {
                bestName = result.getAddressLine(1);
            } else if (null != result.getLocality()) {
                bestName = result.getLocality();
            } else if (null != result.getAdminArea()) {
                bestName = result.getAdminArea();
            } else if (null != result.getCountryName()) {
                bestName = result.getCountryName();
            } else {
                Toast.makeText(mContext,
                        mContext.getResources().getString(
                                R.string.nothing_found),
                        Toast.LENGTH_LONG).show();
            }

            // secondName becomes "region, country" when both are known, e.g. "Bavaria, Germany",
            // or whichever one exists.
            if (null != result.getAdminArea()) {
                secondName = result.getAdminArea();
            }
            String littleName = secondName;
            if (null != result.getCountryName()) {
                if (null == littleName) {
                    secondName = result.getCountryName();
                } else {
                    secondName = littleName + ", " + result.getCountryName();
                }
            }
        }

    }

    /**
     * Looks up the given place through the geocoding web service.
     *
     * @param place the place to find a location for
     * @return the address representing that place.
     */
    private Address getLocationInfo(String place) {
        Request request = getRequest(place);
        Response response = null;
        Address result = null;
        try {
            OkHttpClient client = mDataLoader.getClient();
            // newBuilder().build() gives a client sharing the loader client's settings and
            // connection pool; execute() blocks, which is why this runs in doInBackground.
            response = client.newBuilder().build().newCall(request).execute();
            // Only HTTP 200 is parsed; any other code leaves result null.
            if (response.code() == 200) {
                result = readAddress(response.body().string());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        } finally {
            // Closing the response releases its connection even when reading the body or parsing
            // threw.
            if (response != null) {
                response.close();
            }
        }
        return result;
    }

    private Request getRequest(String place) {
        // Uri.encode escapes spaces and reserved characters, so "New York" becomes "New%20York".
        place = Uri.encode(place);
        String query = "http://maps.google.com/maps/api/geocode/json?address="
                + place + "&sensor=false";

        Request request = new Request.Builder().url(query).build();

        Log.v(TAG, "query: " + query);
        return request;
    }

    private Address readAddress(String jsonContent) {
        Double latitude = 0.0;
        Double longitude = 0.0;
        Address address = null;

        try {
            // step 1: json object's
            JSONObject jsonObj = new JSONObject(jsonContent.toString());

            // step 2: lets create a address object to set the result with
            address = new Address(Locale.getDefault());
            // step 3: lets get all the address details from long list of a
            // json array

            JSONArray addressComponents = ((JSONArray) jsonObj.get("results"))
                    .getJSONObject(0).getJSONArray("address_components");
            // store the formatted address here
            address.setAddressLine(1, ((JSONArray) jsonObj.get("results"))
                    .getJSONObject(0).getString("formatted_address"));

            int componentsSize = addressComponents.length();

            JSONObject addJson;
            JSONArray addressFields;
            String fieldType;
            String fieldShortName;
            // Only the first entry of each component's types array is compared, and that
            // component's long_name is stored; e.g. a component typed ["locality","political"]
            // named "Munich" sets the locality.
            for (int k = 0; k < componentsSize; k++) {
                addJson = addressComponents.getJSONObject(k);
                addressFields = (JSONArray) addJson.get("types");
                fieldType = addressFields.getString(0);
                fieldShortName = addJson.getString("long_name");

                if (fieldType.equals("locality")) {
                    address.setLocality(fieldShortName);
                } else if (fieldType.equals("administrative_area_level_1")) {
                    address.setAdminArea(fieldShortName);
                } else if (fieldType.equals("country")) {
                    address.setCountryName(fieldShortName);
                }
            }

            // step 4: set up double type variable to get latitudes and
            // longitudes

            JSONObject resultJsonObj = ((JSONArray) jsonObj.get("results"))
                    .getJSONObject(0);
            JSONObject geometry_jsonObj = resultJsonObj
                    .getJSONObject("geometry");
            JSONObject location_jsonObj = geometry_jsonObj
                    .getJSONObject("location");

            // Coordinates come from results[0].geometry.location; if either is missing, the
            // exception skips both setters and the address is returned without coordinates.
            longitude = location_jsonObj.getDouble("lng");
            latitude = location_jsonObj.getDouble("lat");

            // step 5: set latitude and longitudes to the address
            address.setLatitude(latitude);
            address.setLongitude(longitude);

        } catch (JSONException e) {
            Log.e(TAG, "Error", e);
        }

        return address;
    }
}
