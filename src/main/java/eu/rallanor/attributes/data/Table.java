/*
 * Describes a table definition read from JSON: its columns live inside column groups, and every
 * lookup method walks them through columnIterator, which visits groups in their natural order and
 * then each group's columns in its map order. Each lookup is a linear scan that filters on string
 * flags such as dataFieldName, uiIdentity or uiSplitTable. Cloning is a JSON write-then-read round
 * trip, and equality and hashing depend on id alone.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;

import eu.rallanor.json.Json;
import eu.rallanor.utils.CoverageIgnore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Table implements Cloneable
{
	/** Table is not repeatable. */
	public static final String NOT_REPEATABLE = "0";
	/** Table is repeatable. */
	public static final String REPEATABLE = "1";
	/**
	 * Turns one column group into an iterator over its columns map, so columnIterator can flatten
	 * every group into one stream of columns.
	 */
	private static final Function<ColumnGroup, Iterator<Column>> COLUMN_GROUP_TO_COLUMN_LIST = new Function<ColumnGroup, Iterator<Column>>()
	{
		@Override
		public Iterator<Column> apply(ColumnGroup input)
		{
			return input.columns.values().iterator();
		}
	};

	@JsonProperty("ID")
	public Integer id;

	@JsonProperty("Code")
	public String code;

	@JsonProperty("Name")
	public String name;

	@JsonProperty("CanRecur")
	public String repeatable;

	@JsonProperty("UISplitBlockFragmentID")
	public Integer uiSplitTableColumnId;

	@JsonProperty("OrderIndex")
	public Integer orderIndex;

	@JsonProperty("Relationships")
	public List<Relationship> relationships;

	@JsonManagedReference
	@JsonProperty("Attributes")
	public Map<Integer, ColumnGroup> columnGroups;

	@JsonIgnore
	public Iterator<Column> columnIterator()
	{
		// Builds a fresh sorted copy of the groups on each call, so ColumnGroup must be naturally
		// comparable and columnGroups must be set; later changes to the map do not affect an
		// iterator already returned.
		return Iterators.concat(Iterators.transform(Ordering.natural().immutableSortedCopy(columnGroups.values()).iterator(),
				COLUMN_GROUP_TO_COLUMN_LIST));
	}

	@JsonIgnore
	public Set<Column> getReferences()
	{
		Set<Column> out = new HashSet<Column>();
		Iterator<Column> it = columnIterator();

		while (it.hasNext())
		{
			Column column = it.next();

			// Only columns whose data field is "ValueReference" count as references; the result is
			// unordered.
			if ("ValueReference".equals(column.dataFieldName))
				out.add(column);
		}

		return out;
	}

	@JsonIgnore
	public Column getColumnByCode(String columnCode)
	{
		// A null code is rejected up front rather than matching a column with a null code.
		Preconditions.checkNotNull(columnCode);
		Iterator<Column> it = columnIterator();

		while (it.hasNext())
		{
			Column column = it.next();
			// Returns the first match in group order, so with duplicate codes the column in the
			// earlier group wins; null means no column has this code.
			if (columnCode.equals(column.code))
				return column;
		}

		return null;
	}

	@JsonIgnore
	public Column getColumnById(Integer columnId)
	{
		Preconditions.checkNotNull(columnId);
		Iterator<Column> it = columnIterator();

		while (it.hasNext())
		{
			Column column = it.next();
			// Same scan as getColumnByCode but by id; null when no column has it.
			if (columnId.equals(column.id))
				return column;
		}

		return null;
	}

	@JsonIgnore
	public List<Column> getColumnsByCode(Set<String> codes)
	{
		List<Column> out = new ArrayList<Column>();
		Iterator<Column> it = columnIterator();

		while (it.hasNext())
		{
			Column column = it.next();
			// Keeps the column iteration order; codes must be non-null, and an empty set gives an
			// empty list.
			if (codes.contains(column.code))
				out.add(column);
		}

		return out;
	}

	@JsonIgnore
	public List<Column> getIdentityColumns()
	{
		List<Column> out = new ArrayList<Column>();
		Iterator<Column> it = columnIterator();

		while (it.hasNext())
		{
			Column column = it.next();
			// A column is an identity column only when uiIdentity is exactly "1".
			if ("1".equals(column.uiIdentity))
				out.add(column);
		}

		return out;
	}

	@JsonIgnore
	public Column getSplitColumn()
	{
		Iterator<Column> it = columnIterator();

		while (it.hasNext())
		{
			Column column = it.next();
			// Both conditions must hold; the first such column in group order is returned, or null
			// if none qualifies.
			if ("ListValueID".equals(column.dataFieldName) && "1".equals(column.uiSplitTable))
				return column;
		}

		return null;
	}

	@JsonIgnore
	public Set<Column> getReferenceColumns(Set<String> referencedTableIds)
	{
		Set<Column> out = new HashSet<Column>();
		Iterator<Column> it = columnIterator();

		while (it.hasNext())
		{
			Column column = it.next();

			// Combines the reference check of getReferences with membership of the referenced
			// table id in the given set.
			if ("ValueReference".equals(column.dataFieldName) && referencedTableIds.contains(column.referencedTableId))
				out.add(column);
		}

		return out;
	}

	@JsonIgnore
	public String getPath()
	{
		// A null id yields the text "null".
		return String.valueOf(id);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			// The copy is deep only as far as the JSON mapping reaches: fields marked JsonIgnore
			// or not mapped are not carried over.
			return Json.reader(Table.class).readValue(Json.writer().writeValueAsBytes(this));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@CoverageIgnore
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Hashes on id only, matching equals, so tables with equal ids collide by design.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@CoverageIgnore
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Table other = (Table) obj;
		// Two tables that both have a null id compare equal.
		if (id == null)
		{
			if (other.id != null)
				return false;
		}
		else if (!id.equals(other.id))
			return false;
		return true;
	}
}
