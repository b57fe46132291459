/*
 * Exposes the label operations of the LabelApi contract as a web controller, with each endpoint
 * handing its request unchanged to one injected process bean and returning that bean's
 * CommonResponse as is. Saving is typed to return a list of Long values, while listing and status
 * updates return an untyped CommonResponse. The controller keeps no state beyond the three
 * Spring-injected process beans.
 */
package com.calnelor.elephant.image.controller.label;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.LabelApi;
import com.calnelor.elephant.image.client.model.GetLabelListRequest;
import com.calnelor.elephant.image.client.model.SaveLabelRequest;
import com.calnelor.elephant.image.client.model.UpdateLabelStatusRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.label.process.GetLabelListProcess;
import com.calnelor.elephant.image.controller.label.process.SaveLabelProcess;
import com.calnelor.elephant.image.controller.label.process.UpdateLabelStatusProcess;

import java.util.List;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class LabelController extends BaseController implements LabelApi {

    @Autowired
    private SaveLabelProcess saveLabelProcess;

    @Autowired
    private GetLabelListProcess getLabelListProcess;

    @Autowired
    private UpdateLabelStatusProcess updateLabelStatusProcess;


    @Override
    public CommonResponse<List<Long>> saveLabel(@RequestBody SaveLabelRequest body){
        return saveLabelProcess.execute(body);
    }

    @Override
    public CommonResponse getLabelList(@Valid GetLabelListRequest getLabelListRequest) {
        return getLabelListProcess.execute(getLabelListRequest);
    }

    @Override
    public CommonResponse updateLabelStatus(@RequestBody UpdateLabelStatusRequest body) {
        return updateLabelStatusProcess.execute(body);
    }
}
