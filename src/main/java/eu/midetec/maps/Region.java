package eu.midetec.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.utils.CoverageIgnore;

import java.io.Serializable;

/**
 * An axis-aligned box whose x values are left and right and whose y values are bottom and top. top
 * is expected to be at least bottom.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Region implements Serializable, Cloneable, Parcelable {

	/**
	 * 
	 */
	private static final long	serialVersionUID	= -5985769876180688306L;

	@JsonProperty("y_max")
	public double				top;
	@JsonProperty("x_min")
	public double				left;
	@JsonProperty("y_min")
	public double				bottom;
	@JsonProperty("x_max")
	public double				right;

	public Region() {
	}

	public Region(double pLeft, double pTop, double pRight, double pBottom) {
		top = pTop;
		left = pLeft;
		bottom = pBottom;
		right = pRight;
	}

	public boolean intersects(Region pRegion) {
		// Edges that touch count as intersecting, because only strict inequalities exclude.
		return !(top < pRegion.bottom || bottom > pRegion.top || left > pRegion.right || right < pRegion.left);
	}

	@CoverageIgnore
	@Override
	public String toString() {
		return "Region [top=" + top + ", left=" + left + ", bottom=" + bottom + ", right=" + right + "]";
	}

	@Override
	public Region clone() {
		return new Region(left, top, right, bottom);
	}

	//
	// Parcelable implementation
	//

	public static final Parcelable.Creator<Region>	CREATOR	= new Parcelable.Creator<Region>() {

		@Override
		public Region createFromParcel(Parcel source) {
			return new Region(source);
		}

		@Override
		public Region[] newArray(int size) {
			return new Region[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		// The field order here must match the Parcel constructor: top, left, bottom, right.
		pDest.writeDouble(top);
		pDest.writeDouble(left);
		pDest.writeDouble(bottom);
		pDest.writeDouble(right);
	}

	private Region(Parcel pSource) {
		top = pSource.readDouble();
		left = pSource.readDouble();
		bottom = pSource.readDouble();
		right = pSource.readDouble();
	}
}
