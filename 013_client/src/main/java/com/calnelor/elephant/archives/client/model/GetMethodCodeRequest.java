package com.calnelor.elephant.archives.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

/**
 * Request for the method codes of the API call log.
 */
public class GetMethodCodeRequest extends BaseRequest {
}
