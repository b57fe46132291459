package com.calnelor.elephant.archives.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

/**
 * Request for handling a logged message.
 */
public class HandleMessageRequest extends BaseRequest {
}
