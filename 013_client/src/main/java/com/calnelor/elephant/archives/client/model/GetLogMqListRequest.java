package com.calnelor.elephant.archives.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

/**
 * Request for the message log list.
 */
public class GetLogMqListRequest extends BaseRequest {
}
