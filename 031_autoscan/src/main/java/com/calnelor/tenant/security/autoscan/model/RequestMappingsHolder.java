/*
 * Keeps the scanned mapping table and scan body in global static fields, null until assigned.
 */
package com.calnelor.tenant.security.autoscan.model;

import java.util.Map;

public class RequestMappingsHolder {

    public static Map<AuthorizationUri, AuthorizationInfo> REQUEST_MAPPINGS;

    public static AutoScanBody AUTO_SCAN_BODY;
}
