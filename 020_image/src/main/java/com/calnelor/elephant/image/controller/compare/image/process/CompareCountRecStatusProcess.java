/*
 * Answers a recognition-status count request for the signed-in user. The count map comes from the
 * compare image service, and which query is used depends on whether the request names a bill. The
 * map is then turned into a JSON object keyed by status.
 */
package com.calnelor.elephant.image.controller.compare.image.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.CountRecStatusRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Image counts by recognition status (total under -1): of the bill's images when a bill code is
 * given, else of the images the user created.
 */
@Service
public class CompareCountRecStatusProcess extends AbstractProcess<CountRecStatusRequest, JSONObject> {

    @Autowired
    private CompareImageService imageService;

    @Override
    protected CommonResponse<JSONObject> process(CountRecStatusRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // A non-empty bill code limits the count to that bill, passing both the tenant id and the
        // tenant code. Otherwise only the user id selects the images.
        Map<Integer, Integer> counts = ValidatorUtil.isNotEmpty(request.getBillCode())
                ? imageService.countRecStatusByBillCode(user.getTenantId(), request.getBillCode(), user.getTenantCode())
                : imageService.countRecStatusByCreateUserId(user.getId());
        JSONObject result = new JSONObject();
        // Integer status keys become string keys because JSON object keys are strings. For
        // example, status 2 with count 5 becomes "2": 5.
        counts.forEach((status, count) -> result.put(String.valueOf(status), count));
        return CommonResponse.ok("成功", result);
    }
}
