/*
 * Counts images by recognition status in two ways. The counts for images the current user created
 * go under user. The counts for each requested bill code, within the user's tenant, go under bill,
 * keyed by that code.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.CountRecStatusRequest;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Image counts by recognition status: under "user" those of the images the user created, under
 * "bill" those of each bill code asked for (billCodes, or the single billCode).
 */
@Service
public class CountRecStatusProcess extends AbstractProcess<CountRecStatusRequest, JSONObject> {

    @Autowired
    private ImageService imageService;

    @Override
    protected CommonResponse<JSONObject> process(CountRecStatusRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        JSONObject result = new JSONObject();
        // This count is by the creating user's id only; no tenant id is passed.
        result.put("user", imageService.countRecStatusByCreateUserId(user.getId()));
        // LinkedHashMap keeps bill codes in request order; a repeated code is queried again and
        // its entry is replaced.
        Map<String, Map<Integer, Integer>> bills = new LinkedHashMap<>();
        // When billCodes has entries, billCode is ignored; when neither is given, bill is an empty
        // object.
        if (ValidatorUtil.isNotEmpty(request.getBillCodes())) {
            request.getBillCodes().forEach(billCode -> bills.put(billCode, imageService.countRecStatusByBillCode(user.getTenantId(), billCode)));
        } else if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
            bills.put(request.getBillCode(), imageService.countRecStatusByBillCode(user.getTenantId(), request.getBillCode()));
        }
        result.put("bill", bills);
        return CommonResponse.ok("成功", result);
    }
}
