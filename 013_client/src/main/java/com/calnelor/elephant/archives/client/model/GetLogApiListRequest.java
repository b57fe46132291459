package com.calnelor.elephant.archives.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

/**
 * Request for the API call log list.
 */
public class GetLogApiListRequest extends BaseRequest {
}
