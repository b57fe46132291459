/*
 * Builds the summary counters for the current user's bill page. BaseBillService supplies the
 * pending-submit, exception, warning and ticket-image counts, and a separate query counts images
 * not yet linked to a bill. Each bill count is scoped to the tenant, a one-element list holding
 * the user's id, the request's entity code and a 0/1 advance-payment flag derived from the page
 * code. The unlinked-image part uses a day window read from tenant settings. The same window is
 * returned as start and end times for the unlinked query conditions.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.BillSummaryCount;
import com.calnelor.elephant.wilmar.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取单据计数
 */
@Service
public class GetBillCountInfoProcess extends AbstractProcess<GetCountInfoRequest, BillSummaryCount> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private ConfigSettingsService configSettingsService;

    @Override
    protected CommonResponse<BillSummaryCount> process(GetCountInfoRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("\u83b7\u53d6\u7528\u6237\u4fe1\u606f\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u767b\u9646");
        }

        // The flag is 1 only when pageCode equals the ADVANCE_PAYMENT code, and 0 for any other or
        // missing page code, because equals on the enum code returns false for a null argument.
        Integer isPrePayment = 0;
        if(PageCodeEnum.ADVANCE_PAYMENT.getCode().equals(request.getPageCode())){
            isPrePayment = 1;
        }

        // The entity code "baseBill" is replaced on the request itself with an empty string, so
        // all four bill queries below receive "" instead. Any other entity code is passed
        // unchanged.
        if("baseBill".equals(request.getEntityCode())) {
            request.setEntityCode("");
        }

        //待提交的单据数
        Integer pendingSubmitCount = baseBillService.countBillByTenantIdAndScanUserId(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), isPrePayment);
        // 异常单据
        Integer exceptionCount = baseBillService.countExceptionBillByTenantIdAndScanUserId(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), isPrePayment);
        // 风险单据
        Integer warningCount = baseBillService.countWarningBillByTenantIdAndScanUserId(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), isPrePayment);

        // search_no_real_day is read as an Integer, with 0 as the default when unset. The same day
        // value bounds the unlinked-image query and the returned start time.
        int day = configSettingsService.select(authorizedUser.getTenantId(), "search_no_real_day", Integer.class, 0);
        //未关联影像统计根据查询条件查几天(创建日期)
        List<ImageEntity> imageEntityList = imageService.countImagesNoRelLastDayByCreateUserId(authorizedUser.getId(), day);

        BillSummaryCount summaryCount = new BillSummaryCount();
        summaryCount.setPendingSubmitCount(pendingSubmitCount);
        summaryCount.setExceptionCount(exceptionCount);
        summaryCount.setWarningCount(warningCount);


        // The image count uses the same tenant, user, entity and prepayment filters as the three
        // bill counts above.
        summaryCount.setImageCount(baseBillService.selectTicketImageCount(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), isPrePayment));
        // Unlike the bill counts, the unlinked figures come from a query filtered only by user id
        // and day, not by tenant, entity code or prepayment. The count is the list size and batch
        // numbers are de-duplicated. For example, images in batches A, A and B give a count of 3
        // and batchNo [A, B].
        summaryCount.setNoRelImageCount(imageEntityList.size());
        summaryCount.setBatchNo(imageEntityList.stream().map(ImageEntity::getBatchNo).distinct().collect(Collectors.toList()));
        // 未关联查询条件
        summaryCount.setStartTime(DateHelp.getDataZero(day));
        summaryCount.setEndTime(DateHelp.getEndTime());

        return CommonResponse.ok("", summaryCount);
    }
}
