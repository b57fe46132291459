/*
 * Takes the bill code from the request key and forwards the update to
 * DefaultReplaceCoverImageProcess, returning that process's response as it is.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.image.controller.image.process.cover.DefaultReplaceCoverImageProcess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Replaces the cover of the bill its key names: the replace-cover process of that bill.
 */
@Service
public class ReplaceCoverImageProcess extends AbstractKeyProcess<String, UpdateImageRequest, Boolean> {

    @Autowired
    private DefaultReplaceCoverImageProcess defaultReplaceCoverImageProcess;

    @Override
    protected CommonResponse<Boolean> process(String billCode, UpdateImageRequest request) throws RuntimeException {
        // The key overwrites any bill code already in the body, so the bill the key names is
        // always the one whose cover is replaced, whatever the body says.
        request.setBillCode(billCode);
        return defaultReplaceCoverImageProcess.execute(request);
    }
}
