/*
 * Declares a count of account data type configuration records for one tenant.
 */
package com.calnelor.elephant.archives.core.facade.query;

public interface AccountDataTypeQueryFacade {

    int count(long tenantId);
}
