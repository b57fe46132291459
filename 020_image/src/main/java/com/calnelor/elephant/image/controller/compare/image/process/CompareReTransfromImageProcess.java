/*
 * Checks that image ids are given, then builds a re-transform request flagged as compare. It runs
 * that request through the devops ReTransformProcess and returns the response unchanged, so
 * success and failure messages come from that process.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.client.model.ReTransformRequest;
import com.calnelor.elephant.image.controller.devops.process.ReTransformProcess;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 重新转换影像: sends the chosen compare images' files to the transform task again, through the
 * devops re-transform.
 */
@Service
public class CompareReTransfromImageProcess extends AbstractProcess<BillSelectAllRequest, Boolean> {

    @Autowired
    private ReTransformProcess reTransformProcess;

    @Override
    protected void check(BillSelectAllRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getIds(), "ids不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BillSelectAllRequest request) throws RuntimeException {
        ReTransformRequest reTransformRequest = new ReTransformRequest();
        reTransformRequest.setImageIds(request.getIds());
        // This path always sets the compare flag to true. The id list is passed through exactly as
        // received, without loading the images here.
        reTransformRequest.setCompare(true);
        // The delegated process is invoked through its execute entry point, and its response
        // becomes this request's response as is.
        return reTransformProcess.execute(reTransformRequest);
    }
}
