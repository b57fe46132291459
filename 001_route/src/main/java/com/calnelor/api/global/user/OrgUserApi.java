package com.calnelor.api.global.user;

/**
 * Org-user API of the global tenant service; no caller uses a method of it.
 */
public interface OrgUserApi {
}
