/*
 * Describes the common body of responses that carry a Success flag, an error list and an access
 * level. Unknown JSON keys are skipped instead of failing the read.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.utils.CoverageIgnore;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiJsonResponse {
    /**
     * These are the levels read from AccessRightsType, and the field defaults to no access.
     */
    public static final int ACCESS_NO_ACCESS = 0;
    public static final int ACCESS_STANDARD = 1;
    public static final int ACCESS_ADMIN = 2;
    public static final int ACCESS_SUPER_ADMIN = 3;

    @JsonProperty("Success")
    public Boolean success;

    /**
     * Empty by default, so callers can iterate it even when the Errors key is absent.
     */
    @JsonProperty("Errors")
    public ImmutableList<String> errors = ImmutableList.of();

    @JsonProperty("AccessRightsType")
    public int access = ACCESS_NO_ACCESS;

    @Override
    @CoverageIgnore
    public String toString() {
        return "ApiJsonResponse [success=" + success + ", errors=" + errors +
                ", access=" + access +
                "]";
    }
}
