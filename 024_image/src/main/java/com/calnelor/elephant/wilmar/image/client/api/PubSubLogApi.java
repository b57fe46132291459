/*
 * Declares two GET routes under /pubSubLog producing JSON: a list driven by
 * GetPubSubLogListRequest and a single log looked up by id.
 */
package com.calnelor.elephant.wilmar.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.GetPubSubLogListRequest;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of PubSubLogController (under ApiV1Image.PATH).
 */
public interface PubSubLogApi {

    @RequestMapping(value = "/pubSubLog/getPubSubLogList",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getPubSubLogList(GetPubSubLogListRequest request);

    @RequestMapping(value = "/pubSubLog/{logId}",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getLogApiDetail(@PathVariable("logId") Long logId, BaseRequest request);
}
