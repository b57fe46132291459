/*
 * Commit flow for the tenant code in its Dispatch annotation, repeating the default class's steps
 * inline instead of calling its private defaultCommit. It checks each requested code, loads the
 * bills that passed, applies the same ticket and exception filter and commits their ids. It
 * differs in two ways: the bill query runs even when no code passed, and failedCount is measured
 * against the passing codes rather than against all requested codes.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process.commit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 单据资料 提交Process
 */
@Dispatch(tenantCode = "SMJT")
@Service
public class ShimaoBillDataCommitProcess extends BillDataCommitProcess {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException {
        super.check(request);
        // super.check already applies the same entities rule, so it runs twice with the same
        // message.
        checkEmpty(request.getEntities(), "entities不能为空");
    }

    @Override
    protected CommonResponse<JSONObject> process(BaseBillCommitRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        List<String> billCodes = request.getEntities().stream().map(item -> item.getBillCode()).collect(Collectors.toList());

        List<String> commitBillCodes = Lists.newArrayList();
        for (String billCode : billCodes) {
            boolean commitStatus = billImageTicketService.checkCommitStatus(authorizedUser.getTenantId(), billCode);
            if (commitStatus) {
                commitBillCodes.add(billCode);
            }
        }

        List<Long> updateIds = Lists.newArrayList();
        //更新资料
        List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), commitBillCodes);
        list.stream().filter(r -> null != r.getTicketCount() && r.getTicketCount() > 0 && YesOrNoEnum.NO.getCode().equals(r.getIsException()))
                .forEach(dataEntity -> {
                    if (Integer.valueOf(0).equals(dataEntity.getExceptionCount()) || null == dataEntity.getExceptionCount()) {
                        updateIds.add(dataEntity.getId());
                    }
                });

        int count = baseBillService.billDataCommit(updateIds);
        //结果集
        JSONObject result = new JSONObject();
        result.put("selectedCount", billCodes.size());
        result.put("successfulCount", count);
        // failedCount counts only codes that passed the status check but were not committed.
        // Example: 5 requested, 3 passing and 2 committed gives failedCount 1 and calculateCount
        // 2, where the default class would report failedCount 3.
        result.put("failedCount", commitBillCodes.size() - count);
        result.put("calculateCount", billCodes.size() - commitBillCodes.size());

        return CommonResponse.ok("成功", result);
    }

}
