/*
 * Serves the publish-subscribe log endpoints declared by PubSubLogApi and hands each one to its
 * own process bean: the log list, one log's detail, and retry. Each handler returns the process's
 * CommonResponse unchanged and holds no logic of its own.
 */
package com.calnelor.elephant.image.controller.pubsublog;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.PubSubLogApi;
import com.calnelor.elephant.image.client.model.GetPubSubLogListRequest;
import com.calnelor.elephant.image.client.model.RetryPubSubRequest;
import com.calnelor.elephant.image.controller.pubsublog.process.GetPubSubLogDetailProcess;
import com.calnelor.elephant.image.controller.pubsublog.process.GetPubSubLogListProcess;
import com.calnelor.elephant.image.controller.pubsublog.process.PubSubRetryProcess;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 日志接口_发布订阅日志
 *
 */
@ApiV1Image
public class PubSubLogController implements PubSubLogApi {

    @Autowired
    private GetPubSubLogListProcess getPubSubLogListProcess;

    @Autowired
    private GetPubSubLogDetailProcess getPubSubLogDetailProcess;
    
    @Autowired
    private PubSubRetryProcess pubSubRetryProcess;

    @Override
    public CommonResponse getPubSubLogList(@Valid GetPubSubLogListRequest request) {
        return getPubSubLogListProcess.execute(request);
    }

    /**
     * The log id arrives apart from the request object, so the detail process is given both as two
     * arguments to execute.
     */
    @Override
    public CommonResponse getLogApiDetail(Long logId, @Valid BaseRequest request) {
        return getPubSubLogDetailProcess.execute(logId, request);
    }


	@Override
	public CommonResponse pubSubRetry(@RequestBody RetryPubSubRequest request) {
        return pubSubRetryProcess.execute(request);
	}

}
