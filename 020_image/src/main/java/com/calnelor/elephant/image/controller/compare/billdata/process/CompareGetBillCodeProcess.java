/*
 * Resolves a serial number to its bill code. The key code is wrapped in a one-element list and
 * looked up within the current user's tenant. The first matching bill's code is answered, and a
 * failure response is built when nothing matches.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The bill code behind a serial number (as printed on the bill's cover sheet).
 */
@Service
public class CompareGetBillCodeProcess extends AbstractKeyProcess<String, BaseRequest, String> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Override
    protected CommonResponse<String> process(String keyCode, BaseRequest request) throws RuntimeException {
        // UserInfoHolder.get() is dereferenced directly, so this path needs a signed-in user in
        // the context.
        Long tenantId = UserInfoHolder.get().getTenantId();
        // findFirst keeps only the first entity, so if several bills shared the serial number the
        // service's ordering decides which code comes back; an empty list falls through to
        // orElseGet and the failed response.
        return baseBillService.selectBaseBillBySerialNumber(tenantId, Collections.singletonList(keyCode)).stream()
                .findFirst().map(BaseBillEntity::getBillCode)
                .map(billCode -> CommonResponse.ok("成功", billCode))
                .orElseGet(() -> CommonResponse.failed("未找到流水号对应的单据"));
    }
}
