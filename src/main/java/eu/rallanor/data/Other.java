/*
 * Describes another user or device by caption, id_name, numeric id and email, with an optional
 * last known location. Identity for equals and hashCode rests on id_name alone. getUserEmail falls
 * back to the caption. Parceling writes email, caption, id_name, id and location in that order,
 * and CREATOR reads them back in the same order before rebuilding through the four-argument
 * constructor.
 */
package eu.rallanor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

import eu.rallanor.utils.CoverageIgnore;

public class Other implements Parcelable {

	public String caption;
	public String id_name;
	/**
	 * Stays 0 when the object is built with the three-argument constructor.
	 */
	public int id = 0;
	public String email;

	private OtherLocation lastKnownLocation;

	public Other(String caption, String id_name, int id, String email) {
		this.caption = caption;
		this.id_name = id_name;
		this.id = id;
		this.email = email;
	}

	public Other(String caption, String id_name, String email) {
		this.caption = caption;
		this.id_name = id_name;
		this.email = email;
	}
	
	public String getUserEmail(){
		// Both null and an empty email count as missing, so the caption is returned instead.
		return Strings.isNullOrEmpty(email) ? caption : email;
	}

	public void setLastLocation(OtherLocation location) {
		lastKnownLocation = location;
	}

	public OtherLocation getLastKnownLocation() {
		return lastKnownLocation;
	}

	@CoverageIgnore
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id_name feeds the hash, matching equals, so objects that differ only in id, caption
		// or email are equal.
		result = prime * result + ((id_name == null) ? 0 : id_name.hashCode());
		return result;
	}

	@CoverageIgnore
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		Other other = (Other)obj;
		if(id_name == null) {
			if(other.id_name != null) {
				return false;
			}
		} else if(!id_name.equals(other.id_name)) {
			return false;
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p_out, int flags) {
		p_out.writeString(email);
		p_out.writeString(caption);
		p_out.writeString(id_name);
		p_out.writeInt(id);
		// lastKnownLocation may be null, and readParcelable then returns null.
		p_out.writeParcelable(lastKnownLocation, flags);

	}

	public static final Parcelable.Creator<Other> CREATOR = new Parcelable.Creator<Other>() {

		@Override
		public Other createFromParcel(Parcel p_in) {
			
			final String sEmail= p_in.readString();
			final String sCaption = p_in.readString();
			final String idName = p_in.readString();
			final int iDeviceId = p_in.readInt();
			// The class loader of Other is passed so that the OtherLocation creator can be
			// resolved.
			final OtherLocation lastKnownLocation = p_in.readParcelable(Other.class.getClassLoader());
			

			// The argument order differs from the read order: caption first, then id_name, id and
			// email.
			Other other = new Other(sCaption, idName, iDeviceId,sEmail);
			other.setLastLocation(lastKnownLocation);
			return other;
		}

		@Override
		public Other[] newArray(int size) {
			return new Other[size];
		}
	};

}
