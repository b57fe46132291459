/*
 * Hands the key code and the request straight to GetBillCodeProcess and returns its response
 * unchanged.
 */
package com.calnelor.elephant.image.controller.noauth.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.controller.billdata.process.GetBillCodeProcess;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取单据编码（非鉴权）：调阅凭证的租户下，流水号对应的单据号
 */
@Service
public class NoAuthGetBillCodeProcess extends AbstractKeyProcess<String, BaseRequest, String> {

    @Autowired
    private GetBillCodeProcess getBillCodeProcess;

    @Override
    protected CommonResponse<String> process(String keyCode, BaseRequest request) throws RuntimeException {
        // The key is passed through as it is, so the result is exactly what GetBillCodeProcess
        // gives for the same key and request.
        return getBillCodeProcess.execute(keyCode, request);
    }
}
