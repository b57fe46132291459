package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.token.ImagePageSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The address of the image page of a bill: the configured image-page query address followed by
 * the key; none when no address is configured.
 */
@Service
public class GetBillImageDetailProcess {

    @Autowired
    private ImagePageSettings imagePageSettings;

    public String process(String keyCode) {
        String queryUrl = imagePageSettings.getQueryUrl();
        // The key is appended as is, with no separator or encoding, so the configured address must
        // end exactly where the key goes.
        return StringHelp.safeIsEmpty(queryUrl) ? null : queryUrl + keyCode;
    }
}
