/*
 * Exposes the label endpoints of LabelApi: saving labels, listing the caller's labels and changing
 * a label's status. Each method only forwards its request to one injected process bean and returns
 * that bean's CommonResponse, so validation and business rules live in the processes. The two
 * write endpoints carry @RedisLockMD5 and read a JSON body, while the list endpoint takes a
 * BaseRequest marked @Valid.
 */
package com.calnelor.elephant.wilmar.image.controller.label;

import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.client.api.LabelApi;
import com.calnelor.elephant.wilmar.image.client.model.SaveLabelRequest;
import com.calnelor.elephant.wilmar.image.client.model.UpdateLabelStatusRequest;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.controller.label.process.GetLabelListProcess;
import com.calnelor.elephant.wilmar.image.controller.label.process.SaveLabelProcess;
import com.calnelor.elephant.wilmar.image.controller.label.process.UpdateLabelStatusProcess;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 标签管理
 *
 */
@ApiV1Image
public class LabelController extends BaseController implements LabelApi {

    @Autowired
    private SaveLabelProcess saveLabelProcess;

    @Autowired
    private GetLabelListProcess getLabelListProcess;

    @Autowired
    private UpdateLabelStatusProcess updateLabelStatusProcess;

    @Override
    @RedisLockMD5
    public CommonResponse<List<Long>> saveLabel(@RequestBody SaveLabelRequest request) {
        return saveLabelProcess.execute(request);
    }

    @Override
    public CommonResponse getLabelList(@Valid BaseRequest request) {
        return getLabelListProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse updateLabelStatus(@RequestBody UpdateLabelStatusRequest request) {
        return updateLabelStatusProcess.execute(request);
    }

}
