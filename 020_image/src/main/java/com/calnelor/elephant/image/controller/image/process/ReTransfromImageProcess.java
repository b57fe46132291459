/*
 * Retries the conversion of selected images by turning a list of ids into a ReTransformRequest and
 * handing it to the devops ReTransformProcess, whose response is returned unchanged.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.client.model.ReTransformRequest;
import com.calnelor.elephant.image.controller.devops.process.ReTransformProcess;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 影像重新转换：勾选影像中转换失败的文件重新发起转换（运维重转换的影像形式）
 */
@Service
public class ReTransfromImageProcess extends AbstractProcess<BillSelectAllRequest, Boolean> {

    @Autowired
    private ReTransformProcess reTransformProcess;

    @Override
    protected void check(BillSelectAllRequest request) throws ValidationException {
        super.check(request);
        // The ids list must be non-empty, since it becomes the whole set of images whose
        // conversion is retried.
        checkEmpty(request.getIds(), "ids不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BillSelectAllRequest request) throws RuntimeException {
        ReTransformRequest reTransformRequest = new ReTransformRequest();
        // Only the ids are carried over; any other field of BillSelectAllRequest is not passed on
        // to the retry.
        reTransformRequest.setImageIds(request.getIds());
        return reTransformProcess.execute(reTransformRequest);
    }
}
