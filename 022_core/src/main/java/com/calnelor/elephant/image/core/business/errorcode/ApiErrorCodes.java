/*
 * Reads a tenant's error codes and edits one code's message per tenant.
 */
package com.calnelor.elephant.image.core.business.errorcode;

import java.util.List;

public interface ApiErrorCodes {

  List<ErrorCode> getErrorCodes(String tenantCode);

  void editTenantErrorCodeMessage(String tenantCode, String errorCode, String message);

}
