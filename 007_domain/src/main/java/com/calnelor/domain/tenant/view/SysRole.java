package com.calnelor.domain.tenant.view;

/**
 * Jackson view of the system-role fields of a role.
 */
public interface SysRole {
}
