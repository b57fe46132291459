/*
 * Declares one POST callback endpoint whose URL segment selects the task type.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * Task回调API
 */
@Api(tags = "task")
public interface TaskApi {

    /**
     * payload has no binding annotation, so Spring's default resolution treats this String as a
     * request parameter named payload, not as the body.
     */
    @ApiOperation("任务回调接口")
    @PostMapping("/task/{taskType}/callback")
    CommonResponse callback(@PathVariable("taskType") String taskType, String payload);
}
