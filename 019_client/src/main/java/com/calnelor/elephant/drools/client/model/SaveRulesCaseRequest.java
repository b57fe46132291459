package com.calnelor.elephant.drools.client.model;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

/**
 * Request body of the drools service operation that takes it (see the api interfaces).
 */
public class SaveRulesCaseRequest extends BaseRequest {
}
