/*
 * Holds the login reply: account, device, counter and session fields that all default to non-null
 * values except username. Unknown keys are ignored. Reading user_id goes through setUserId, which
 * stores the id and derives deviceName, a field that never appears in JSON.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import eu.rallanor.utils.CoverageIgnore;

import java.nio.ByteBuffer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginJsonResponse extends JsonResponse {

	private static final long serialVersionUID = -1788563159019811789L;

	@JsonProperty("NotConfirmed")
	public String notConfirmed = "";

	@JsonProperty("client_id")
	public int clientId = 0;

	@JsonProperty("has_device")
	public int hasDevice = 0;

	// Derives the device name from the user id: the lower 7 bytes of (userId + 1E14)
	// as "JSGT-XX-XX-..." hex groups.
	@JsonSetter("user_id")
	void setUserId(long userId) {
		this.userId = userId;
		// The sum is computed in double and then cast to long, so it stays exact only below 2^53.
		// For example, userId 1 gives the bytes 00 00 5A F3 10 7A 40 01.
		byte[] byteKey = ByteBuffer.allocate(8).putLong((long) (userId + 100000000000000.0)).array();
		byte[] byteDevice = new byte[7];
		// Skips index 0, which is the highest byte.
		for (int i = 1; i < byteKey.length; i++) {
			byteDevice[i - 1] = byteKey[i];
		}
		String deviceName = "JSGT";
		for (byte b : byteDevice) {
			// %X prints a negative byte in unsigned form, such as -1 as FF, so only values below
			// 16 need the zero pad. For example, userId 1 yields JSGT-00-5A-F3-10-7A-40-01.
			String hexString = String.format("%X", b);
			if (hexString.length() == 1) {
				hexString = "0" + hexString;
			}
			deviceName += "-" + hexString;
		}
		this.deviceName = deviceName;
	}

	public long userId = 0;

	@JsonIgnore
	public String deviceName = "";

	@JsonProperty("user_type")
	public String userType = "";

	@JsonProperty("f_user")
	public String fUser = "";

	@JsonProperty("f_passw")
	public String fPassw = "";

	@JsonProperty("same_gcmid")
	public int sameGcmid = -1;

	@JsonProperty("device_id")
	public String deviceId = "";

	@JsonProperty("pass")
	public String pass = "";

	@JsonProperty("email")
	public String email = "";

	@JsonProperty("username")
	public String username;

	@JsonProperty("new_messages")
	public int newMessages = 0;

	@JsonProperty("new_invites")
	public int newInvites = 0;

	@JsonProperty("client_type")
	public String clientType = "";

	@JsonProperty("isDevUser")
	public int isDevUser = 0;

	@JsonProperty("sessid")
	public String sessid = "";

	@JsonProperty("radius")
	public int radius = 0;

	@JsonProperty("radius_objs")
	public int radius_objs = 0;

	@Override
	@CoverageIgnore
	public String toString() {
		return "LogInJsonResponse [notConfirmed=" + notConfirmed
				+ ", clientId=" + clientId + ", hasDevice=" + hasDevice
				+ ", userId=" + userId + ", deviceName=" + deviceName
				+ ", userType=" + userType + ", fUser=" + fUser + ", fPassw="
				+ fPassw + ", sameGcmid=" + sameGcmid + ", deviceId="
				+ deviceId + ", pass=" + pass + ", email=" + email
				+ ", username=" + username + ", newMessages=" + newMessages
				+ ", newInvites=" + newInvites + ", clientType=" + clientType
				+ ", radiusWithoutObjects=" + radius
				+ ", radiusWithObjects=" + radius_objs + "]";
	}
}
