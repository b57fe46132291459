/*
 * Base for request-only operations. execute runs check and then process, so process only sees a
 * non-empty request that has passed its own check. Any failure surfaces as a ValidationException
 * before process is called. Subclasses extending check should call super to keep these guards.
 */
package com.calnelor.elephant.basecommon.process;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.Validator;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProcess<TReq extends BaseRequest, TRep> implements Validator {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    protected void check(TReq request) throws ValidationException {
        checkEmpty(request, "请求不能为空");

        request.check();
    }

    protected abstract CommonResponse<TRep> process(TReq request) throws RuntimeException;

    public CommonResponse<TRep> execute(TReq request) {
        check(request);
        return process(request);
    }
}
