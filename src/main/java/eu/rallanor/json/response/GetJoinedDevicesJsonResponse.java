/*
 * Adds the joined_devices list of Recepient entries to the Status and Text fields. The list stays
 * null when the key is absent.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.data.Recepient;

public class GetJoinedDevicesJsonResponse extends JsonResponse {

    private static final long serialVersionUID = 6746361852947688538L;

    @JsonProperty("joined_devices")
    public ImmutableList<Recepient> joinedDevices;
}
