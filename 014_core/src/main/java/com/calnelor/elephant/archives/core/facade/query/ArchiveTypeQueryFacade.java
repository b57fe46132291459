/*
 * Declares tenant-scoped reads over archive type configuration: fetch one type by id, or count
 * types in the tenant overall, by number and name, or by number.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephantarchives.entity.ConfigArchivesType;

public interface ArchiveTypeQueryFacade {

    ConfigArchivesType query(long tenantId, long id);

    int count(long tenantId);

    int count(long tenantId, String typeNo, String typeName);

    int countTypeNo(long tenantId, String typeNo);
}
