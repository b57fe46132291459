package com.calnelor.elephant.archives.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

/**
 * Request for retrying a logged API call.
 */
public class RetryLogApiRequest extends BaseRequest {
}
