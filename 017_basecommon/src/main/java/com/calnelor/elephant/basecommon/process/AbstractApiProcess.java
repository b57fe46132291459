package com.calnelor.elephant.basecommon.process;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.Validator;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基础处理器
 */
public abstract class AbstractApiProcess<TReq, TRep> implements Validator {

    /**
     * getClass() names the logger after the concrete subclass rather than this base class.
     */
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 进行检查
     *
     * @param request 传入对象
     * @throws ValidationException 校验异常
     */
    protected void check(TReq request) throws ValidationException {
    }

    /**
     * 执行处理并返回结果
     *
     * @param request 传入对象
     * @return 返回对象
     * @throws RuntimeException 处理过程中的异常
     */
    protected abstract CommonResponse<TRep> process(TReq request) throws RuntimeException;

    /**
     * 一般流程： 校验=》处理=》返回结果
     *
     * @param request 传入对象
     * @return 返回对象
     */
    public CommonResponse<TRep> execute(TReq request) {
        // Check runs before process, so an exception thrown by check stops the call before any
        // processing. The default check accepts every request.
        check(request);
        return process(request);
    }
}
