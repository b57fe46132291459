package com.calnelor.elephant.archives.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

/**
 * Request for the pub/sub log list.
 */
public class GetPubSubLogListRequest extends BaseRequest {
}
