/*
 * Represents a chat message between two devices, built by Jackson from JSON and passed between
 * Android components as a Parcelable. The @JsonCreator constructor fills the id, device ids, text
 * and times, Jackson sets the remaining public fields afterwards, and the two caption fields are
 * never read from or written to JSON but still travel in the parcel and count toward equals and
 * hashCode. Ordering is by parsed send time through compareTo, which COMPARATOR reuses, and accept
 * hands the object to a FileManagerVisitor.
 */
package eu.rallanor.messaging.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.file.visitor.FileManagerVisitable;
import eu.rallanor.file.visitor.FileManagerVisitor;

import hirondelle.date4j.DateTime;

import java.util.Comparator;

public class UserMessage implements Parcelable, Comparable<UserMessage>, FileManagerVisitable {
	public int messageID;
	public int senderDeviceID;
	public int receiverDeviceID;
	public String message;

	/**
	 * Mapped from the JSON key pictures_upload_id. It is not a creator parameter, so Jackson sets
	 * the public field after construction.
	 */
	@JsonProperty("pictures_upload_id")
	public String picturesUploadURL;

	public String objectsIDs;
	public String sendTime;
	public String receiveTime;

	/**
	 * Excluded from JSON in both directions, so the caption fields stay null after deserialization
	 * until code sets them.
	 */
	@JsonIgnore
	public String senderCaption;
	@JsonIgnore
	public String receiverCaption;

	/**
	 * Jackson calls this constructor and maps each named JSON property to the matching parameter.
	 * The JSON key text lands in message, and id lands in messageID.
	 */
	@JsonCreator
	public UserMessage(@JsonProperty("id") final int messageID, @JsonProperty("sender_device_id") final int senderDeviceID, @JsonProperty("receiver_device_id") final int receiverDeviceID,
			@JsonProperty("text") final String message, @JsonProperty("send_time") final String sendTime, @JsonProperty("receive_time") final String receiveTime) {
		this.messageID = messageID;
		this.senderDeviceID = senderDeviceID;
		this.receiverDeviceID = receiverDeviceID;
		this.message = message;
		this.sendTime = sendTime;
		this.receiveTime = receiveTime;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + messageID;
		result = prime * result + ((objectsIDs == null) ? 0 : objectsIDs.hashCode());
		result = prime * result + ((picturesUploadURL == null) ? 0 : picturesUploadURL.hashCode());
		result = prime * result + ((receiveTime == null) ? 0 : receiveTime.hashCode());
		result = prime * result + ((receiverCaption == null) ? 0 : receiverCaption.hashCode());
		result = prime * result + receiverDeviceID;
		result = prime * result + ((sendTime == null) ? 0 : sendTime.hashCode());
		result = prime * result + ((senderCaption == null) ? 0 : senderCaption.hashCode());
		result = prime * result + senderDeviceID;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// A class-identity check keeps equals symmetric with any subclass.
		if (getClass() != obj.getClass()) {
			return false;
		}
		UserMessage other = (UserMessage) obj;
		if (message == null) {
			if (other.message != null) {
				return false;
			}
		} else if (!message.equals(other.message)) {
			return false;
		}
		if (messageID != other.messageID) {
			return false;
		}
		if (objectsIDs == null) {
			if (other.objectsIDs != null) {
				return false;
			}
		} else if (!objectsIDs.equals(other.objectsIDs)) {
			return false;
		}
		if (picturesUploadURL == null) {
			if (other.picturesUploadURL != null) {
				return false;
			}
		} else if (!picturesUploadURL.equals(other.picturesUploadURL)) {
			return false;
		}
		if (receiveTime == null) {
			if (other.receiveTime != null) {
				return false;
			}
		} else if (!receiveTime.equals(other.receiveTime)) {
			return false;
		}
		if (receiverCaption == null) {
			if (other.receiverCaption != null) {
				return false;
			}
		} else if (!receiverCaption.equals(other.receiverCaption)) {
			return false;
		}
		if (receiverDeviceID != other.receiverDeviceID) {
			return false;
		}
		if (sendTime == null) {
			if (other.sendTime != null) {
				return false;
			}
		} else if (!sendTime.equals(other.sendTime)) {
			return false;
		}
		if (senderCaption == null) {
			if (other.senderCaption != null) {
				return false;
			}
		} else if (!senderCaption.equals(other.senderCaption)) {
			return false;
		}
		if (senderDeviceID != other.senderDeviceID) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "UserMessage [messageID=" + messageID + ", senderDeviceID=" + senderDeviceID + ", receiverDeviceID=" + receiverDeviceID + ", message=" + message
				+ ", picturesUploadURL=" + picturesUploadURL + ", objectsIDs=" + objectsIDs + ", sendTime=" + sendTime + ", receiveTime=" + receiveTime + ", senderCaption="
				+ senderCaption + ", receiverCaption=" + receiverCaption + "]";
	}

	/**
	 * Fields are read in the same order writeToParcel writes them. Adding a field means changing
	 * both methods in step, or later values will be read into the wrong fields or fail their
	 * casts.
	 */
	private UserMessage(Parcel in) {
		this.messageID = (Integer) in.readValue(UserMessage.class.getClassLoader());
		this.senderDeviceID = (Integer) in.readValue(UserMessage.class.getClassLoader());
		this.receiverDeviceID = (Integer) in.readValue(UserMessage.class.getClassLoader());
		this.message = (String) in.readValue(UserMessage.class.getClassLoader());
		this.picturesUploadURL = (String) in.readValue(UserMessage.class.getClassLoader());
		this.objectsIDs = (String) in.readValue(UserMessage.class.getClassLoader());
		this.sendTime = (String) in.readValue(UserMessage.class.getClassLoader());
		this.receiveTime = (String) in.readValue(UserMessage.class.getClassLoader());
		this.senderCaption = (String) in.readValue(UserMessage.class.getClassLoader());
		this.receiverCaption = (String) in.readValue(UserMessage.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The ints are boxed to Integer here and unboxed by the Parcel constructor.
		dest.writeValue(messageID);
		dest.writeValue(senderDeviceID);
		dest.writeValue(receiverDeviceID);
		dest.writeValue(message);
		dest.writeValue(picturesUploadURL);
		dest.writeValue(objectsIDs);
		dest.writeValue(sendTime);
		dest.writeValue(receiveTime);
		dest.writeValue(senderCaption);
		dest.writeValue(receiverCaption);
	}

	public static final Parcelable.Creator<UserMessage> CREATOR = new Parcelable.Creator<UserMessage>() {
		@Override
		public UserMessage createFromParcel(final Parcel in) {
			return new UserMessage(in);
		}

		@Override
		public UserMessage[] newArray(final int size) {
			return new UserMessage[size];
		}
	};

	/**
	 * Provided for APIs that need a Comparator object, such as Collections.sort. It delegates to
	 * compareTo so the ordering rule lives in one place.
	 */
	public static final Comparator<UserMessage> COMPARATOR = new Comparator<UserMessage>() {
		@Override
		public int compare(UserMessage lhs, UserMessage rhs) {
			return lhs.compareTo(rhs);
		}
	};

	/**
	 * Compares by parsed sendTime. A message whose time can't be parsed sorts before one whose time
	 * can, and two unparseable times compare as equal. The result is not consistent with
	 * equals.
	 */
	@Override
	public int compareTo(UserMessage another) {
		// Both strings are parsed on every call, so sorting n messages parses each send time many
		// times.
		boolean thisParseable = DateTime.isParseable(this.sendTime);
		boolean anotherParseable = DateTime.isParseable(another.sendTime);
		if (thisParseable && anotherParseable) {
			// Both times are parsed, and the date4j DateTime ordering decides the result.
			return new DateTime(sendTime).compareTo(new DateTime(another.sendTime));
		} else if (thisParseable == anotherParseable) {
			return 0;
		} else {
			// Only one side parses here. If this one does, it returns 1 and sorts after the other.
			// For example, comparing a valid time against "soon" gives 1, and the reverse
			// comparison gives -1.
			return thisParseable ? 1 : -1;
		}

	}

	/**
	 * Double dispatch: the overload of visit chosen is the one for UserMessage, so the visitor
	 * gets the concrete type without a cast.
	 */
	@Override
	public void accept(FileManagerVisitor visitor) {
		visitor.visit(this);
	}
}
