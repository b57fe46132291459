/*
 * Declares outsourcer queries: code and name counts that exclude one id, and a fetch by tenant and
 * id.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephantarchives.entity.Outsourcers;

public interface OutsourcersQueryFacade {

    Integer countByCode(String code, Long id);
    Integer countByName(String name, Long id);

    Outsourcers query(long tenantId, long id);
}
