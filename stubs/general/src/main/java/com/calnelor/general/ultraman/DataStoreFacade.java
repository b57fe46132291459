// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.ultraman;

/** The store of one entity of type T in a tenant's data. */
public interface DataStoreFacade<T> {

    Long insert(String tenantCode, T entity);

    Integer deleteById(String tenantCode, Long id);
}
