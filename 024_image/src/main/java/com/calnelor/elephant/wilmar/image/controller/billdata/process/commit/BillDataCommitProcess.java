/*
 * Commits a batch of bills for the current tenant and reports counts. Each requested bill code
 * first goes through checkCommitStatus. The codes that pass are loaded, and only bills that have
 * tickets, are not flagged as exceptions and have no recorded exception count are committed
 * through billDataCommit. The class is marked as the default dispatch target, and the
 * tenant-specific subclasses override process.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process.commit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.wilmar.image.controller.image.process.SaveImageOrCopyBase64Process;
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
@Dispatch(isDefault = true)
@Service
public class BillDataCommitProcess extends AbstractProcess<BaseBillCommitRequest, JSONObject> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private SaveImageOrCopyBase64Process saveImageOrCopyBase64Process;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException {
        super.check(request);
        // Only the entities list is required; the bill codes inside it are not checked here, so
        // each code is passed on as given, duplicates included.
        checkEmpty(request.getEntities(), "entities不能为空");
    }

    @Override
    protected CommonResponse<JSONObject> process(BaseBillCommitRequest request) throws RuntimeException {

        // A missing login context stops the request with a ValidationException before any lookup.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        List<String> billCodes = request.getEntities().stream().map(item -> item.getBillCode()).collect(Collectors.toList());

        List<String> commitBillCodes = Lists.newArrayList();
        // checkCommitStatus is called once per requested code, in request order, so a code listed
        // twice is checked and counted twice.
        for (String billCode : billCodes) {
            boolean commitStatus = billImageTicketService.checkCommitStatus(authorizedUser.getTenantId(), billCode);
            if (commitStatus) {
                commitBillCodes.add(billCode);
            }
        }

        int count = defaultCommit(authorizedUser.getTenantId(), commitBillCodes);

        //结果集
        JSONObject result = new JSONObject();
        // The counts compare requested codes, codes that passed the status check and the count
        // billDataCommit returns. Example: 5 requested, 3 passing and 2 committed gives
        // selectedCount 5, successfulCount 2, failedCount 3 and calculateCount 2; failedCount here
        // includes codes rejected by the status check.
        result.put("selectedCount", billCodes.size());
        result.put("successfulCount", count);
        result.put("failedCount", billCodes.size() - count);
        result.put("calculateCount", billCodes.size() - commitBillCodes.size());

        return CommonResponse.ok("成功", result);
    }

    private int defaultCommit(Long tenantId, List<String> billCodes) {
        // An empty list returns 0 without querying, so a batch in which no code passes the check
        // reports zero successes.
        if (ValidatorUtil.isEmpty(billCodes)) {
            return 0;
        }
        List<Long> updateIds = Lists.newArrayList();

        // 仅提交有票据、非异常且异常数为0或空的单据
        List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(tenantId, billCodes);
        // A bill qualifies only when ticketCount is non-null and above 0 and isException equals
        // the NO code; a null ticketCount is treated as having no tickets.
        list.stream().filter(r -> null != r.getTicketCount() && r.getTicketCount() > 0 && YesOrNoEnum.NO.getCode().equals(r.getIsException()))
                .forEach(dataEntity -> {
                    // A null exception count is treated the same as 0; any other value, negative
                    // ones included, leaves the bill out.
                    if (Integer.valueOf(0).equals(dataEntity.getExceptionCount()) || null == dataEntity.getExceptionCount()) {
                        updateIds.add(dataEntity.getId());
                    }
                });

        // Only ids are passed on, and the int returned is used directly as the success count.
        return baseBillService.billDataCommit(updateIds);
    }


}
