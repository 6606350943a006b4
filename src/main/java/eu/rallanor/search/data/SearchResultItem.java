package eu.rallanor.search.data;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * One row of the search result list: a group header or a result in it.
 */
public interface SearchResultItem extends Parcelable, Serializable {

	/**
	 * True for a group header, which can not be selected.
	 */
	boolean isGroup();

	String getName();

}
