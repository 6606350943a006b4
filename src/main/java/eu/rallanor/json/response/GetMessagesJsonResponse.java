/*
 * Adds a messages list of UserMessage entries to Status and Text. The list is null, not empty,
 * when the messages key is missing.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.messaging.data.UserMessage;

public class GetMessagesJsonResponse extends JsonResponse {

    private static final long serialVersionUID = 909806016136361625L;

    @JsonProperty("messages")
    public ImmutableList<UserMessage> messages;
}
