/*
 * Declares label routes under /label, all producing JSON, with POST for saving labels and changing
 * their status and GET for reading the list.
 */
package com.calnelor.elephant.wilmar.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.SaveLabelRequest;
import com.calnelor.elephant.wilmar.image.client.model.UpdateLabelStatusRequest;
import java.util.List;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of LabelController (under ApiV1Image.PATH).
 */
public interface LabelApi {

    /**
     * Declares a List of Long payload, the same result type as ImageApi.saveImage.
     */
    @RequestMapping(value = "/label/saveLabel", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse<List<Long>> saveLabel(SaveLabelRequest request);

    /**
     * Takes nothing beyond BaseRequest, so no dedicated filter type narrows the list.
     */
    @RequestMapping(value = "/label/getLabelList", produces = {"application/json"}, method = {RequestMethod.GET})
    CommonResponse getLabelList(BaseRequest request);

    @RequestMapping(value = "/label/updateLabelStatus", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse updateLabelStatus(UpdateLabelStatusRequest request);
}
