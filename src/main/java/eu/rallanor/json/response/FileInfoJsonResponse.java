/*
 * Holds a file's hash, name and size as read from JSON, and can be passed between Android
 * components either as a Parcel or as a Serializable. The private Parcel constructor reads values
 * in the same order that writeToParcel writes them, and Android rebuilds instances through
 * CREATOR.
 */
package eu.rallanor.json.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class FileInfoJsonResponse implements Serializable, Parcelable {
	private static final long serialVersionUID = 6058059209959798895L;

	@JsonProperty("hash")
	public String hash;

	@JsonProperty("name")
	public String name;

    @JsonProperty("Size")
    public Integer size;

	public FileInfoJsonResponse() {

	}

	/**
	 * The read order must match writeToParcel: hash, then name, then size. readValue and
	 * writeValue both handle null, so absent fields stay null across the round trip.
	 */
	private FileInfoJsonResponse(Parcel in) {
		hash = (String) in.readValue(FileInfoJsonResponse.class.getClassLoader());
		name = (String) in.readValue(FileInfoJsonResponse.class.getClassLoader());
        size = (Integer) in.readValue(FileInfoJsonResponse.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(hash);
		dest.writeValue(name);
        dest.writeValue(size);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<FileInfoJsonResponse> CREATOR = new Creator<FileInfoJsonResponse>() {

		@Override
		public FileInfoJsonResponse createFromParcel(Parcel in) {
			return new FileInfoJsonResponse(in);
		}

		@Override
		public FileInfoJsonResponse[] newArray(int size) {
			return new FileInfoJsonResponse[size];
		}
	};
}
