/*
 * Base for ticket relation handlers: every subclass instance adds itself to the shared static
 * RELATIONS list when built, so constructing a handler twice registers it twice.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationHandle;

import java.util.ArrayList;
import java.util.List;

public abstract class TicketRelationHandle implements RelationHandle {

    public static final List<RelationHandle> RELATIONS = new ArrayList<>();

    public TicketRelationHandle() {
        RELATIONS.add(this);
    }
}
