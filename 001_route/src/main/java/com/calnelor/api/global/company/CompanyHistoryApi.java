package com.calnelor.api.global.company;

/**
 * Company history API of the global tenant service; no caller uses a method of it.
 */
public interface CompanyHistoryApi {
}
