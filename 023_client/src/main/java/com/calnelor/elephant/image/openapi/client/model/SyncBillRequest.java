package com.calnelor.elephant.image.openapi.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

/**
 * Request body of the image open-API operation that takes it (see the api interfaces).
 */
public class SyncBillRequest extends BaseRequest {
}
