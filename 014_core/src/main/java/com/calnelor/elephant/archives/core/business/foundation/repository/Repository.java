/*
 * Persistence contract for aggregates using primitive long ids: tracking with attach and detach,
 * lookup by id, removal and saving.
 */
package com.calnelor.elephant.archives.core.business.foundation.repository;

import com.calnelor.elephant.archives.core.business.foundation.domain.Aggregate;

public interface Repository<A extends Aggregate> {

     void attach(A aggregate);

     void attach(A aggregate,long id);

     void detach(A aggregate);

     A find(long id);

     void remove(A aggregate);

     void save(A aggregate);

}
