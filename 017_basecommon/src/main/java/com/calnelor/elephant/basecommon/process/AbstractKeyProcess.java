/*
 * Base for operations that take a key plus a request. execute runs check and then process, so
 * process only sees a key and request that are non-empty and a request whose own check has passed.
 * A subclass that overrides check without calling super loses these guards.
 */
package com.calnelor.elephant.basecommon.process;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.Validator;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractKeyProcess<TKey, TReq extends BaseRequest, TRep> implements Validator{

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    protected void check(TKey key, TReq request) throws ValidationException{
        checkEmpty(key, "主键不能为空");
        checkEmpty(request, "请求参数不能为空");

        // This runs only after both emptiness checks have passed, so request is non-null here. It
        // then applies the request type's own rules.
        request.check();
    }

    protected abstract CommonResponse<TRep> process(TKey key, TReq request) throws RuntimeException;

    public CommonResponse<TRep> execute(TKey key, TReq request){
        check(key, request);
        return process(key, request);
    }
}
