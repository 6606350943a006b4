/*
 * Extends the Status and Text response with an object_id, and ignores unknown keys.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateObjectJsonResponse extends JsonResponse {

    private static final long serialVersionUID = 904815266619166709L;

    /**
     * Stays -1 when object_id is absent from the JSON.
     */
    @JsonProperty("object_id")
    public int objectId = -1;
}
