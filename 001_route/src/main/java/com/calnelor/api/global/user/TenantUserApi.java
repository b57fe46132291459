package com.calnelor.api.global.user;

/**
 * Tenant-user API of the global tenant service; no caller uses a method of it.
 */
public interface TenantUserApi {
}
