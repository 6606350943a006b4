/*
 * Maps a standalone JSON body with UserID, add_key, delete_key and hash, and has no Status or Text
 * fields.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GetUploadIDJsonResponse {

    @JsonProperty("UserID")
    public Integer userId;

    @JsonProperty("add_key")
    public String addKey;

    @JsonProperty("delete_key")
    public String deleteKey;

    @JsonProperty("hash")
    public String hash;
}
