/*
 * Contract for tracking aggregates by id: attaching, detaching, finding, detecting changes against
 * tracked state and merging updates back.
 */
package com.calnelor.elephant.archives.core.business.foundation.repository;

import com.calnelor.elephant.archives.core.business.foundation.domain.Aggregate;

public interface AggregateManager<A extends Aggregate> {

     void attach(A aggregate);

     void attach(A aggregate,Long id);

     void detach(A aggregate);

     A find(Long id);

     EntityDiff detectChanges(A aggregate);

     void merge(A aggregate);
}
