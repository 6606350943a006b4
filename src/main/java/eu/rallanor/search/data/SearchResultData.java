package eu.rallanor.search.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.midetec.maps.Coordinate;
import eu.midetec.maps.Region;

/**
 * One search result: its object id and name, its point as x/y in the service's coordinates, and,
 * for a line, its extent (min_x, min_y, max_x, max_y). Bookmarks and recent searches store it
 * with its local row id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResultData implements SearchResultItem {

	private static final long serialVersionUID = 1L;

	/**
	 * Row id in the bookmark table; 0 when it is not stored there.
	 */
	@JsonIgnore
	public int localId;

	private int id;

	private String name;

	private SearchResultGroup group;

	private Coordinate coordinate;

	private Region region;

	public SearchResultData() {
	}

	@JsonIgnore
	@Override
	public boolean isGroup() {
		return false;
	}

	public int getId() {
		return id;
	}

	@JsonProperty("id")
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonIgnore
	public SearchResultGroup getGroup() {
		return group;
	}

	@JsonIgnore
	public void setGroup(SearchResultGroup group) {
		this.group = group;
	}

	@JsonIgnore
	public Coordinate getCoordinate() {
		return coordinate;
	}

	@JsonIgnore
	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	@JsonIgnore
	public Region getRegion() {
		return region;
	}

	@JsonIgnore
	public void setRegion(Region region) {
		this.region = region;
	}

	@JsonProperty("x")
	void setX(double x) {
		coordinate().x = x;
	}

	@JsonProperty("y")
	void setY(double y) {
		coordinate().y = y;
	}

	@JsonProperty("min_x")
	void setMinX(double minX) {
		region().left = minX;
	}

	@JsonProperty("min_y")
	void setMinY(double minY) {
		region().bottom = minY;
	}

	@JsonProperty("max_x")
	void setMaxX(double maxX) {
		region().right = maxX;
	}

	@JsonProperty("max_y")
	void setMaxY(double maxY) {
		region().top = maxY;
	}

	private Coordinate coordinate() {
		if (coordinate == null) {
			coordinate = new Coordinate();
		}
		return coordinate;
	}

	private Region region() {
		if (region == null) {
			region = new Region();
		}
		return region;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(localId);
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeParcelable(group, flags);
		dest.writeParcelable(coordinate, flags);
		dest.writeParcelable(region, flags);
	}

	public static final Parcelable.Creator<SearchResultData> CREATOR = new Parcelable.Creator<SearchResultData>() {
		@Override
		public SearchResultData createFromParcel(Parcel in) {
			SearchResultData data = new SearchResultData();
			ClassLoader loader = SearchResultData.class.getClassLoader();
			data.localId = in.readInt();
			data.id = in.readInt();
			data.name = in.readString();
			data.group = in.readParcelable(loader);
			data.coordinate = in.readParcelable(loader);
			data.region = in.readParcelable(loader);
			return data;
		}

		@Override
		public SearchResultData[] newArray(int size) {
			return new SearchResultData[size];
		}
	};
}
