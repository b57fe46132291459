/*
 * Exposes the pub/sub log endpoints declared by PubSubLogApi and passes each call straight to a
 * process bean. A list query goes to GetPubSubLogListProcess, and a single-log lookup goes to
 * GetPubSubLogDetailProcess. The controller holds no state of its own beyond these two injected
 * beans.
 */
package com.calnelor.elephant.wilmar.image.controller.pubsublog;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.client.api.PubSubLogApi;
import com.calnelor.elephant.wilmar.image.client.model.GetPubSubLogListRequest;
import com.calnelor.elephant.wilmar.image.controller.pubsublog.process.GetPubSubLogDetailProcess;
import com.calnelor.elephant.wilmar.image.controller.pubsublog.process.GetPubSubLogListProcess;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;

@ApiV1Image
public class PubSubLogController implements PubSubLogApi {

    @Autowired
    private GetPubSubLogListProcess getPubSubLogListProcess;

    @Autowired
    private GetPubSubLogDetailProcess getPubSubLogDetailProcess;

    @Override
    public CommonResponse getPubSubLogList(@Valid GetPubSubLogListRequest request) {
        // Paging or filtering rules, if any, live in the process's execute, which receives the
        // request unchanged.
        return getPubSubLogListProcess.execute(request);
    }

    @Override
    public CommonResponse getLogApiDetail(Long logId, @Valid BaseRequest request) {
        // The log id travels as its own argument beside the request, and the detail process gets
        // both in that order.
        return getPubSubLogDetailProcess.execute(logId, request);
    }
}
