/*
 * Wraps a set of ObjectGroup instances in a final field; the getter returns the same set that was
 * passed in, so later changes to it show through.
 */
package eu.rallanor.events;

import eu.rallanor.data.ObjectGroup;

import java.util.Set;

public class GroupsUpdatedEvent {
    private final Set<ObjectGroup> mGroups;

    public GroupsUpdatedEvent(Set<ObjectGroup> groups) {
        this.mGroups = groups;
    }

    public Set<ObjectGroup> getGroups() {
        return mGroups;
    }
}
