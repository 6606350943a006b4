package eu.rallanor.search.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A group of search results of one kind, as the search service returns them: its name, the
 * format of its results ("point" or "line"), the layer type used to fetch a line's geometry, and
 * the results. Each result knows its group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResultGroup implements SearchResultItem {

	private static final long serialVersionUID = 1L;

	private String name;

	private String format;

	private String type;

	private List<SearchResultData> data = Lists.newArrayList();

	public SearchResultGroup() {
	}

	@JsonIgnore
	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	@JsonProperty("format")
	public void setFormat(String format) {
		this.format = format;
	}

	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	public List<SearchResultData> getData() {
		return data;
	}

	/**
	 * Makes this the group of every result.
	 */
	@JsonProperty("data")
	public void setData(List<SearchResultData> data) {
		this.data = data == null ? Lists.<SearchResultData>newArrayList() : data;
		for (SearchResultData item : this.data) {
			item.setGroup(this);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The results are not written: a parcelled result carries its group, and the group alone is a
	 * header.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(format);
		dest.writeString(type);
	}

	public static final Parcelable.Creator<SearchResultGroup> CREATOR = new Parcelable.Creator<SearchResultGroup>() {
		@Override
		public SearchResultGroup createFromParcel(Parcel in) {
			SearchResultGroup group = new SearchResultGroup();
			group.name = in.readString();
			group.format = in.readString();
			group.type = in.readString();
			return group;
		}

		@Override
		public SearchResultGroup[] newArray(int size) {
			return new SearchResultGroup[size];
		}
	};
}
