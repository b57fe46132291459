/*
 * Exposes the ConfigApi enable-data-mapping endpoint under the image API and hands each request to
 * EnableDataMappingProcess, returning its response as is.
 */
package com.calnelor.elephant.image.controller.config;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.ConfigApi;
import com.calnelor.elephant.image.client.model.EnableDataMappingRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.config.process.EnableDataMappingProcess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class ConfigController extends BaseController implements ConfigApi {

    @Autowired
    private EnableDataMappingProcess enableDataMappingProcess;

    @Override
    public CommonResponse enableDataMapping(@RequestBody EnableDataMappingRequest request) {
        // Request checks and the per-id updates both live in the process, and the controller adds
        // no logic of its own.
        return enableDataMappingProcess.execute(request);
    }
}
