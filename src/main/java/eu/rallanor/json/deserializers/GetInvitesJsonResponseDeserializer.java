/*
 * Builds a GetInvitesJsonResponse from a JSON object with "Status", "Text" and an optional
 * "invites" object. That object holds "sent" and "received" arrays of Invite, read through the
 * parser's codec. Sent invites are flagged after parsing, so callers can tell the two lists apart
 * once merged.
 */
package eu.rallanor.json.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.google.common.collect.ImmutableList;

import eu.rallanor.data.Invite;
import eu.rallanor.json.response.GetInvitesJsonResponse;

import java.io.IOException;

public class GetInvitesJsonResponseDeserializer
		extends StdDeserializer<GetInvitesJsonResponse> {

	private static final long serialVersionUID = 7330530695146303750L;

	public GetInvitesJsonResponseDeserializer() {
		super(GetInvitesJsonResponse.class);
	}

	@Override
	public GetInvitesJsonResponse deserialize(JsonParser jp,
			DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		GetInvitesJsonResponse result = new GetInvitesJsonResponse();
		ObjectCodec codec = jp.getCodec();
		JsonNode root = codec.readTree(jp);
		// "Status" and "Text" must both exist. asInt gives 0 for non-numeric status, and textValue
		// gives null when "Text" is not a string.
		result.status = root.get("Status").asInt();
		result.text = root.get("Text").textValue();

		// Without "invites", the sent and received fields keep whatever the new response object
		// starts with.
		if (root.has("invites")) {
			root = root.get("invites");
			// Once "invites" is present, both "sent" and "received" must be present too, because
			// get returns null for a missing key.
			result.sent = ImmutableList.copyOf(codec.readValue(
					root.get("sent").traverse(codec), Invite[].class));
			for (Invite invite : result.sent) {
				// The flag is set after parsing, so it overrides any value read from JSON.
				// Received invites keep what was read.
				invite.sent = true;
			}

			result.received = ImmutableList.copyOf(codec.readValue(
					root.get("received").traverse(codec), Invite[].class));
		}
		return result;
	}
}
