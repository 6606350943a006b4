/*
 * Holds cell values as nested insertion-ordered maps: table id, then row id, then column group id,
 * then column id, then a list of strings. Callers add, merge, delete and filter rows through
 * Values, and read or write single cells through ColumnGroupValueMap and ColumnValueMap, which
 * derive their keys from a Column's group id and id. For Android parceling the whole map is
 * written as one JSON string and parsed back, and clone reuses that same parcel path. Rows added
 * without an id get a key of "new_" followed by a random string.
 */
package eu.rallanor.attributes.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import eu.rallanor.json.Json;
import eu.rallanor.utils.CoverageIgnore;
import eu.rallanor.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Values implements Parcelable, Serializable, Cloneable {
    public static final Parcelable.Creator<Values> CREATOR = new Parcelable.Creator<Values>() {
        @Override
        public Values createFromParcel(Parcel in) {
            // Goes through the private constructor, which parses the JSON string that
            // writeToParcel stored.
            return new Values(in);
        }

        @Override
        public Values[] newArray(int size) {
            return new Values[size];
        }
    };
    private static final long serialVersionUID = -9188292664743309617L;
    @JsonProperty("Attributes")
    private TableValueMap values = new TableValueMap();

    public Values() {
    }

    private Values(Parcel in)
    {
        try {
            String json = in.readString();
            // The TypeReference makes Jackson rebuild the nested map subclasses instead of plain
            // maps.
            values = Json.reader(new TypeReference<TableValueMap>() {
            }).readValue(json);
        } catch (IOException e) {
        }
    }

	@JsonIgnore
	public Set<String> getTables()
	{
		return values.keySet();
	}

	@JsonIgnore
	public Set<String> getRows(Integer tableId)
	{
		return getRows(String.valueOf(tableId));
	}

	@JsonIgnore
	public Set<String> getRows(String tableId)
	{
		// A known table gives its live key set, so removing from it removes rows; an unknown table
		// gives a new empty set that is not linked to this object.
		RowValueMap rowValueMap = values.get(tableId);
		if (rowValueMap != null)
			return rowValueMap.keySet();
		else
			return Sets.newHashSet();

	}

	@JsonIgnore
	public ColumnGroupValueMap getColumnGroupValueMap(String tableId, String rowId)
	{
		RowValueMap rowValueMap = values.get(tableId);

		if (rowValueMap != null)
		{
			// A present row returns the stored map, so edits write through; a missing table or row
			// returns a new empty map that is not stored, and edits to it are lost unless it is
			// passed to addRow.
			ColumnGroupValueMap cgvMap = rowValueMap.get(rowId);
			return cgvMap != null ? cgvMap : new ColumnGroupValueMap();

		}
		else
			return new ColumnGroupValueMap();
	}

	@JsonIgnore
	public ColumnGroupValueMap getColumnGroupValueMap(String tableId, String rowId, Set<String> columnFilter)
	{
		ColumnGroupValueMap out = new ColumnGroupValueMap();
		ColumnGroupValueMap values = getColumnGroupValueMap(tableId, rowId);

		for (String columnId : values.keySet())
		{
			// A null or empty filter keeps every entry; the filter is matched against this map's
			// column group keys, and the kept entries share their inner maps with the source.
			if (columnFilter == null || columnFilter.isEmpty() || columnFilter.contains(columnId))
			{
				out.put(columnId, values.get(columnId));
			}
		}

		return out;
	}

	@JsonIgnore
	public String addRow(Integer tableId, ColumnGroupValueMap map)
	{
		return addRow(String.valueOf(tableId), map);
	}

	@JsonIgnore
	public String addRow(String tableId, ColumnGroupValueMap map)
	{
		// Creates the table's row map on first use and puts it back, so a new table is registered.
		String newKey = "new_" + Utils.getRandomString();
		RowValueMap rowValueMap = values.get(tableId);

		if (rowValueMap == null)
			rowValueMap = new RowValueMap();

		rowValueMap.put(newKey, map);
		values.put(tableId, rowValueMap);

		return newKey;
	}

	@JsonIgnore
	public void addRow(String tableId, String rowId, ColumnGroupValueMap map)
	{
		RowValueMap rowValueMap = values.get(tableId);

		if (rowValueMap == null)
			rowValueMap = new RowValueMap();

		// An existing row with the same id is replaced whole, not merged.
		rowValueMap.put(rowId, map);
		values.put(tableId, rowValueMap);
	}

	@JsonIgnore
	public String addRow(String tableId)
	{
		// Same as addRow with a map, except the new row starts empty.
		String newKey = "new_" + Utils.getRandomString();
		RowValueMap rowValueMap = values.get(tableId);

		if (rowValueMap == null)
			rowValueMap = new RowValueMap();

		rowValueMap.put(newKey, new ColumnGroupValueMap());
		values.put(tableId, rowValueMap);

		return newKey;
	}

	@JsonIgnore
	public void deleteRow(String tableId, String rowId)
	{
		Map<String, ColumnGroupValueMap> rowValueMap = values.get(tableId);

		// Does nothing when the table is unknown.
		if (rowValueMap != null)
			rowValueMap.remove(rowId);
	}

	/**
	 * Lets JSON input use the key "Values" for the same map the field reads as "Attributes".
	 */
	@JsonSetter("Values")
    private void setTableValues(TableValueMap tableValueMap) {
        this.values = tableValueMap;
    }

	public TableValueMap getValues()
	{
		return values;
	}

	public void setValues(TableValueMap values)
	{
		this.values = values;
	}

	@JsonIgnore
	public void append(Values other)
	{
		for (String tableId : other.getTables())
		{
			for (String rowId : other.getRows(tableId))
			{
				// Copies whole rows by reference: a row id present in both replaces this object's
				// row, and the maps stay shared with the other object.
				this.addRow(tableId, rowId, other.getColumnGroupValueMap(tableId, rowId));
			}
		}
	}

	@JsonIgnore
	public void append(Values other, Set<String> columnFilter)
	{
		for (String tableId : other.getTables())
		{
			for (String rowId : other.getRows(tableId))
			{
				// Unlike the plain append, this merges at column group level: a group from the
				// other object replaces the same group here, and groups it lacks are kept. For
				// example, this row with groups {1, 2} merged with other {2, 3} ends with 1 from
				// here and 2 and 3 from the other.
				ColumnGroupValueMap v = other.getColumnGroupValueMap(tableId, rowId, columnFilter);
				RowValueMap rowValueMap = this.values.get(tableId);

				if (rowValueMap == null)
					rowValueMap = new RowValueMap();

				if (!rowValueMap.containsKey(rowId))
					rowValueMap.put(rowId, new ColumnGroupValueMap());

				rowValueMap.get(rowId).putAll(v);
				this.values.put(tableId, rowValueMap);
			}
		}
	}

	@JsonIgnore
	public Values filter(Table table, Multimap<Column, String> columnFilter)
	{
		// Returns this object itself, not a copy, when there is nothing to filter on.
		if (columnFilter == null || columnFilter.isEmpty())
			return this;

		String tableId = String.valueOf(table.id);
		Values out = new Values();

		for (String rowId : getRows(tableId))
		{
			ColumnGroupValueMap cgv = getColumnGroupValueMap(tableId, rowId);
			boolean all = true;

			// Only filter keys that are columns of this table are checked, and a row is kept when
			// each of them holds at least one allowed value. For example, with filter colA → {x,
			// y}, a row whose colA values are [y] is kept and one with [z] is dropped; if no
			// filter key belongs to the table, every row is kept.
			for (Column column : Iterables.filter(columnFilter.keySet(), Predicates.in(Lists.newArrayList(table.columnIterator()))))
			{
				// A missing group gives an empty list, so the row fails. A missing column inside a
				// present group also gives an empty list.
				all &= Iterables.any(cgv.getValues(column), Predicates.in(columnFilter.get(column)));

				if (!all)
					break;
			}

			// Kept rows share their maps with this object; rows of other tables never reach the
			// result.
			if (all)
				out.addRow(tableId, rowId, cgv);
		}

		return out;
	}

	@Override
	public Object clone()
	{
		Parcel parcel = Parcel.obtain();
		// Android writes a Parcelable through writeToParcel and reads it back through CREATOR, so
		// the clone is a JSON copy of the map.
		parcel.writeValue(this);
		parcel.setDataPosition(0);
		Values out = (Values) parcel.readValue(Values.class.getClassLoader());
		parcel.recycle();

		return out;
	}

    @CoverageIgnore
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((values == null) ? 0 : values.hashCode());
        return result;
    }

    @CoverageIgnore
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Values other = (Values) obj;
        if (values == null) {
            if (other.values != null) return false;
        } else {
            // Maps.difference compares entries with equals, so key order does not affect equality.
            MapDifference<String, RowValueMap> mapDifference = Maps.difference(this.values, other.values);
            return mapDifference.areEqual();
        }
        return true;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        try {
            // Only the map is written, as JSON text; the Values constructor that takes a Parcel
            // reads it in the same form.
            parcel.writeString(Json.writer().writeValueAsString(values));
        } catch (JsonProcessingException e) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * TableId values
     */
    public static class TableValueMap extends LinkedHashMap<String, RowValueMap> {
        private static final long serialVersionUID = 5128445990609611164L;
    }

    /**
     * RowId values
     */
    public static class RowValueMap extends LinkedHashMap<String, ColumnGroupValueMap> {
        private static final long serialVersionUID = -2878298924635611043L;
    }

    /**
     * ColumnGroupId values
     */
    public static class ColumnGroupValueMap extends LinkedHashMap<String, ColumnValueMap> {
        private static final long serialVersionUID = -4062356864109705508L;

        public List<String> getValues(String columnGroupId, String columnId) {
            ColumnValueMap vMap = this.get(columnGroupId);
            if (vMap == null || vMap.get(columnId) == null)
                return Lists.newArrayList();
            else
                return vMap.get(columnId);
        }

        public List<String> getValues(Column column) {
            // Keys are the group id and column id as strings, so a Column whose columnGroup is
            // unset cannot be looked up.
            return getValues(String.valueOf(column.columnGroup.id), String.valueOf(column.id));
        }

        public String getValue(Column column) {
            // Returns "" when the list is empty or the column is missing.
            return Iterables.getFirst(getValues(column), "");
        }

        public void setValues(Column column, List<String> values) {
            String columnGroupId = String.valueOf(column.columnGroup.id);
            ColumnValueMap vMap = this.get(columnGroupId);
            // Creates the group map on first write and puts it back, so a new group gets stored.
            if (vMap == null)
                vMap = new ColumnValueMap();

            // Values are stored as an immutable copy, and null elements make the Guava copy throw.
            vMap.setValues(column, values);
            this.put(columnGroupId, vMap);
        }

        public void setValue(Column column, String value) {
            // A null value fails when it is copied into the immutable list.
            setValues(column, Collections.singletonList(value));
        }
    }

    /**
     * ColumnId values
     */
    public static class ColumnValueMap extends LinkedHashMap<String, List<String>> {
        private static final long serialVersionUID = -2282417626123740253L;

        public ColumnValueMap() {
            super();
        }

        /**
         * Shallow copy: the value lists are shared with the source map.
         */
        public ColumnValueMap(Map<String, List<String>> map) {
            super();
            this.putAll(map);
        }

        public String getValue(Column column) {
            List<String> list = this.get(String.valueOf(column.id));
            String value = null;

            // Falls back to the column default when the column is missing, the list is empty, or
            // the first value is null or empty; for example [""] yields defaultValue.
            if (list != null)
                value = Iterables.getFirst(list, column.defaultValue);

            return Strings.isNullOrEmpty(value) ? column.defaultValue : value;
        }

        public void setValue(Column column, String value) {
            // Replaces any earlier list for the column with a single-element immutable list; a
            // null value throws.
            this.put(String.valueOf(column.id), ImmutableList.of(value));
        }

        public void setValues(Column column, List<String> values) {
            this.put(String.valueOf(column.id), ImmutableList.copyOf(values));
        }

        @Override
        public List<String> put(String key, List<String> value) {
            return super.put(key, value);
        }
    }
}
