/*
 * Tracks, by id, the aggregates loaded in one unit of work. Alongside each it keeps a deep-copied
 * snapshot. detectChanges diffs an aggregate against its snapshot, and merge re-snapshots it so
 * the next diff starts from the current state. setId writes the id field by reflection, and detach
 * drops both the aggregate and its snapshot.
 */
package com.calnelor.elephant.archives.core.business.foundation.repository;

import com.calnelor.elephant.archives.core.business.foundation.domain.Aggregate;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * The aggregates of one type attached in one unit of work, each with a snapshot taken when it was
 * attached or last merged, against which its changes are detected.
 */
public class DbContext<A extends Aggregate> {

    /**
     * The class searched, including its superclasses, for the id field that setId writes.
     */
    private final Class<? extends A> aggregateClass;
    private final Map<Long, A> aggregates = new HashMap<>();
    /**
     * Keyed by the same ids as aggregates. Both maps are always updated together.
     */
    private final Map<Long, A> snapshots = new HashMap<>();

    public DbContext(Class<? extends A> aggregateClass) {
        this.aggregateClass = aggregateClass;
    }

    public void attach(A aggregate) {
        // Aggregates with a null id are not tracked, so detectChanges returns EMPTY for them.
        if (aggregate.getId() != null) {
            aggregates.put(aggregate.getId(), aggregate);
            // The clone goes through Java serialization, so the aggregate must be Serializable. A
            // shared reference would change along with the aggregate and never show a difference.
            snapshots.put(aggregate.getId(), SerializationUtils.clone(aggregate));
        }
    }

    public void setId(A aggregate, Long id) {
        // Looks up the field and makes it accessible on every call.
        ReflectionUtils.setField(accessibleId(), aggregate, id);
    }

    public void detach(A aggregate) {
        aggregates.remove(aggregate.getId());
        snapshots.remove(aggregate.getId());
    }

    public A find(Long id) {
        return aggregates.get(id);
    }

    public EntityDiff detectChanges(A aggregate) {
        A snapshot = snapshots.get(aggregate.getId());
        // If no snapshot exists for the id, the result is EMPTY rather than a diff against
        // nothing.
        return snapshot == null ? EntityDiff.EMPTY : DiffUtils.diff(snapshot, aggregate);
    }

    public void merge(A aggregate) {
        // Attaching again replaces the stored aggregate and its snapshot for that id, so earlier
        // changes stop counting as differences.
        attach(aggregate);
    }

    private java.lang.reflect.Field accessibleId() {
        java.lang.reflect.Field field = ReflectionUtils.findField(aggregateClass, "id");
        ReflectionUtils.makeAccessible(field);
        return field;
    }
}
