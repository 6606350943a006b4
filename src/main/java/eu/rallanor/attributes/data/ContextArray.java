/*
 * JSON-mapped set of context paths, each an ordered list of ContextItem, plus an includeReferenced
 * flag that holds 0 or 1. The no-argument constructor starts with an empty set and 0. equals and
 * hashCode cover both fields, and because the lists are compared element by element, the order of
 * items within a path matters.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class ContextArray {

	public static final int INCLUDE_REFERENCED = 1;
	public static final int NOT_INCLUDE_REFERENCED = 0;
	
	@JsonProperty("Contexts")
	public Set<List<ContextItem>> contexts;

	@JsonProperty("IncludeReferenced")
	public int includeReferenced;

	public ContextArray() {
		contexts = Sets.newHashSet();
		// Defaults to NOT_INCLUDE_REFERENCED until the JSON or the caller sets the flag.
		includeReferenced = NOT_INCLUDE_REFERENCED;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((contexts == null) ? 0 : contexts.hashCode());
		result = prime * result + includeReferenced;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContextArray other = (ContextArray) obj;
		if (contexts == null) {
			if (other.contexts != null)
				return false;
		} else if (!contexts.equals(other.contexts))
			return false;
		if (includeReferenced != other.includeReferenced)
			return false;
		return true;
	}
}
