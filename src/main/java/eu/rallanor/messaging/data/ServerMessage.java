/*
 * Holds one message record (text, sender, send and receive times, answered flag, type, id, comment
 * and integer lat/lon) and lets it move between Android components as a Parcelable or through Java
 * serialization. equals and hashCode use all ten fields, so two instances match only when every
 * field matches. The private Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package eu.rallanor.messaging.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ServerMessage implements Parcelable, Serializable {
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable across builds as
	 * long as the field layout stays compatible.
	 */
	private static final long serialVersionUID = 5441081362757158073L;
	public String message;
	public String sender;
	public long send_time;
	public int answered;
	public int type;
	public int id;
	public String comment;
	public int lat;
	public int lon;
	public long receive_time;

	public ServerMessage(String message, String sender, long send_time, int id, int type, int answered, String comment, int lat, int lon, long receive_time) {
		this.message = message;
		this.sender = sender;
		this.send_time = send_time;
		this.id = id;
		this.type = type;
		this.answered = answered;
		this.comment = comment;
		this.lat = lat;
		this.lon = lon;
		this.receive_time = receive_time;
	}

	@Override
	public int hashCode() {
		// Standard 31-multiplier fold over the same ten fields equals compares, so equal objects
		// always produce equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + answered;
		result = prime * result + ((comment == null) ? 0 : comment.hashCode());
		result = prime * result + id;
		result = prime * result + lat;
		result = prime * result + lon;
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		// Folds the 64-bit time into an int by XORing its high and low halves, the same value
		// Long.hashCode gives.
		result = prime * result + (int) (receive_time ^ (receive_time >>> 32));
		result = prime * result + (int) (send_time ^ (send_time >>> 32));
		result = prime * result + ((sender == null) ? 0 : sender.hashCode());
		result = prime * result + type;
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
		// getClass rather than instanceof means a subclass instance never equals a ServerMessage,
		// which keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ServerMessage other = (ServerMessage) obj;
		if (answered != other.answered) {
			return false;
		}
		if (comment == null) {
			if (other.comment != null) {
				return false;
			}
		} else if (!comment.equals(other.comment)) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (lat != other.lat) {
			return false;
		}
		if (lon != other.lon) {
			return false;
		}
		if (message == null) {
			if (other.message != null) {
				return false;
			}
		} else if (!message.equals(other.message)) {
			return false;
		}
		if (receive_time != other.receive_time) {
			return false;
		}
		if (send_time != other.send_time) {
			return false;
		}
		if (sender == null) {
			if (other.sender != null) {
				return false;
			}
		} else if (!sender.equals(other.sender)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ServerMessage [message=" + message + ", sender=" + sender + ", send_time=" + send_time + ", answered=" + answered + ", type=" + type + ", id=" + id
				+ ", comment=" + comment + ", lat=" + lat + ", lon=" + lon + ", receive_time=" + receive_time + "]";
	}

	/**
	 * The read order (message, sender, send_time, answered, type, id, …) differs from the public
	 * constructor's parameter order (id, type, answered), so it must be checked against
	 * writeToParcel, not the constructor. Each cast relies on the slot holding the boxed type
	 * written there, and the unboxing of send_time and the ints would throw NullPointerException
	 * on a null slot.
	 */
	private ServerMessage(Parcel in) {
		this.message = (String) in.readValue(ServerMessage.class.getClassLoader());
		this.sender = (String) in.readValue(ServerMessage.class.getClassLoader());
		this.send_time = (Long) in.readValue(ServerMessage.class.getClassLoader());
		this.answered = (Integer) in.readValue(ServerMessage.class.getClassLoader());
		this.type = (Integer) in.readValue(ServerMessage.class.getClassLoader());
		this.id = (Integer) in.readValue(ServerMessage.class.getClassLoader());
		this.comment = (String) in.readValue(ServerMessage.class.getClassLoader());
		this.lat = (Integer) in.readValue(ServerMessage.class.getClassLoader());
		this.lon = (Integer) in.readValue(ServerMessage.class.getClassLoader());
		this.receive_time = (Long) in.readValue(ServerMessage.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		// Zero signals that the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(message);
		dest.writeValue(sender);
		dest.writeValue(send_time);
		dest.writeValue(answered);
		dest.writeValue(type);
		dest.writeValue(id);
		dest.writeValue(comment);
		dest.writeValue(lat);
		dest.writeValue(lon);
		dest.writeValue(receive_time);
	}

	/**
	 * Android finds this static field by name when it rebuilds instances from a Parcel. newArray
	 * lets typed arrays be restored.
	 */
	public static final Parcelable.Creator<ServerMessage> CREATOR = new Parcelable.Creator<ServerMessage>() {
		@Override
		public ServerMessage createFromParcel(Parcel in) {
			return new ServerMessage(in);
		}

		@Override
		public ServerMessage[] newArray(int size) {
			return new ServerMessage[size];
		}
	};

}
