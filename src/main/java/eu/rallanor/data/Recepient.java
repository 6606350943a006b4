/*
 * Holds a recipient device: its id, caption, email and count of new messages. From JSON, device_id
 * and new_messages bind directly, and device_caption sets caption and email to the same text.
 * writeToParcel writes all four values with writeValue, and the private Parcel constructor reads
 * them back in the same order.
 */
package eu.rallanor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

public class Recepient implements Parcelable {

	public Recepient() {
	}

	public Recepient(int deviceID, String caption, String email, int newMessages) {
		super();
		this.deviceID = deviceID;
		this.caption = caption;
		this.email = email;
		this.newMessages = newMessages;
	}

    @JsonProperty("device_id")
	public int	deviceID;
    @JsonIgnore
	public String	caption;
    @JsonIgnore
	public String	email;
    @JsonProperty("new_messages")
	public int	newMessages;

	public String getCaption() {
		return caption;
	}

    @JsonSetter("device_caption")
	public void setCaption(String caption) {
		this.caption = caption;
		email = caption;
	}

	@Override
	public String toString() {
		return "Recepient [deviceID=" + deviceID + ", caption=" + caption + ", email=" + email
				+ ", newMessages=" + newMessages + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p_out, int flags) {
		// writeValue boxes the ints to Integer, which the reader casts back.
		p_out.writeValue(deviceID);
		p_out.writeValue(caption);
		p_out.writeValue(email);
		p_out.writeValue(newMessages);
	}

	public static final Parcelable.Creator<Recepient>	CREATOR	= new Parcelable.Creator<Recepient>() {

																@Override
																public Recepient createFromParcel(
																		Parcel p_in) {

																	return new Recepient(p_in);
																}

																@Override
																public Recepient[] newArray(
																		int size) {

																	return new Recepient[size];
																}
															};

	private Recepient(Parcel p_in) {
		super();
		// Reads must match the write order; each int arrives as an Integer that is cast and
		// unboxed.
		deviceID = (Integer)p_in.readValue(Recepient.class.getClassLoader());
		caption = (String)p_in.readValue(Recepient.class.getClassLoader());
		email = (String)p_in.readValue(Recepient.class.getClassLoader());
		newMessages = (Integer)p_in.readValue(Recepient.class.getClassLoader());
	}

}
