/*
 * Exposes the two operations declared by MultipurposeApi: sharing an image and editing a used
 * amount. Each request body is validated and passed unchanged to MultipurposeProcess, whose
 * CommonResponse is returned as is, so all behaviour lives in the process.
 */
package com.calnelor.elephant.image.controller.multipurpose;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.MultipurposeApi;
import com.calnelor.elephant.image.client.model.ShareImageRequest;
import com.calnelor.elephant.image.client.model.UsedAmountRequest;
import com.calnelor.elephant.image.client.model.UsedAmountResponse;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class MultipurposeController implements MultipurposeApi {

    private final MultipurposeProcess multipurposeProcess;

    @Override
    public CommonResponse<String> shareImage(@Valid @RequestBody ShareImageRequest request) {
        return multipurposeProcess.shareImage(request);
    }

    @Override
    public CommonResponse<UsedAmountResponse> editUsedAmount(@Valid @RequestBody UsedAmountRequest request) {
        return multipurposeProcess.editUsedAmount(request);
    }

    /**
     * The process is injected through the constructor and kept in a final field, so the controller
     * holds no other state.
     */
    public MultipurposeController(MultipurposeProcess multipurposeProcess) {
        this.multipurposeProcess = multipurposeProcess;
    }
}
