/*
 * Serves the scan to-do count endpoint from ScanTodoApi and forwards the validated base request to
 * GetCountTodoInfoProcess, returning its CommonResponse as is. It extends BaseController but uses
 * none of its members here.
 */
package com.calnelor.elephant.image.controller.scantodo;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.ScanTodoApi;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.scantodo.process.GetCountTodoInfoProcess;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 影像待办接口
 *
 */
@ApiV1Image
public class ScanTodoController extends BaseController implements ScanTodoApi {

    @Autowired
    private GetCountTodoInfoProcess getCountTodoInfoProcess;

    @Override
    public CommonResponse getCountTodoInfo(@Valid BaseRequest request) {
        return getCountTodoInfoProcess.execute(request);
    }
}
