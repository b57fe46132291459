/*
 * Retries several logged API calls in one request. For each logId it builds a RetryLogApiRequest
 * and hands it to LogApiRetryProcess, then reports a single combined outcome.
 */
package com.calnelor.elephant.wilmar.image.controller.logapi.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BatchRetryLogApiRequest;
import com.calnelor.elephant.wilmar.image.client.model.RetryLogApiRequest;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BatchLogApiRetryProcess extends AbstractProcess<BatchRetryLogApiRequest, Boolean> {

    @Autowired
    private LogApiRetryProcess logApiRetryProcess;

    @Override
    protected void check(BatchRetryLogApiRequest request) throws ValidationException {
        if (ValidatorUtil.isEmpty(request.getLogId())) {
            throw new ValidationException("logId不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(BatchRetryLogApiRequest request) throws RuntimeException {
        // 获取用户信息
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing user aborts the whole batch before any retry is attempted.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        RetryLogApiRequest singleRequest;
        boolean failed = false;
        // The loop never breaks early, so a failed retry still lets the remaining IDs be retried.
        for(Long id : request.getLogId()){
            singleRequest = new RetryLogApiRequest();
            singleRequest.setLogId(id);
            // process is protected, and this call compiles because LogApiRetryProcess is in the
            // same package (it is not imported).
            CommonResponse<Boolean> response = logApiRetryProcess.process(singleRequest);
            // The flag uses |= so that once it is true it stays true. With three IDs where only
            // the second returns a non-OK code, the batch still reports failure. A null response
            // also counts as a failure.
            failed |= response == null || !CommonResponse.OK.equals(response.getCode());
        }
        // 返回
        return failed ? CommonResponse.failed("重试失败!") : CommonResponse.ok("重试成功!");
    }
}
