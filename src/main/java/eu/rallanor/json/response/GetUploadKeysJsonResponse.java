/*
 * Holds the AddFileKey and DeleteKey strings of a standalone JSON body.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetUploadKeysJsonResponse {

    @JsonProperty("AddFileKey")
    public String addKey;

    @JsonProperty("DeleteKey")
    public String deleteKey;
}
