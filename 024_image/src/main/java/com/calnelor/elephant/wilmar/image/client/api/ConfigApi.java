/*
 * Declares one POST route, /config/enableDataMapping, producing JSON and taking an
 * EnableDataMappingRequest, with a raw CommonResponse that leaves the payload type to the
 * implementation.
 */
package com.calnelor.elephant.wilmar.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.EnableDataMappingRequest;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of ConfigController (under ApiV1Image.PATH).
 */
public interface ConfigApi {

    @RequestMapping(value = "/config/enableDataMapping",
        produces = "application/json", 
        method = RequestMethod.POST)
    CommonResponse enableDataMapping(EnableDataMappingRequest request);
}
