package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillSummaryCount;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CompareGetBillCountInfoProcess extends AbstractProcess<GetCountInfoRequest, BillSummaryCount> {
    @Autowired
    private CompareBaseBillService baseBillService;
    @Autowired
    private CompareImageService imageService;
    @Autowired
    private ConfigSettingsService configSettingsService;

    @Override
    protected CommonResponse<BillSummaryCount> process(GetCountInfoRequest req) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        Integer isPrePayment = 0;
        if (PageCodeEnum.ADVANCE_PAYMENT.getCode().equals(req.getPageCode())){
            isPrePayment = 1;
        }
        // "baseBill" means no entity filter
        if ("baseBill".equals(req.getEntityCode())){
            req.setEntityCode("");
        }
        Integer pendingSubmitCount = baseBillService.countBillByTenantIdAndScanUserId(authorizedUser.getTenantId(), Arrays.asList(authorizedUser.getId()), req.getEntityCode(), isPrePayment);
        Integer exceptionCount = baseBillService.countExceptionBillByTenantIdAndScanUserId(authorizedUser.getTenantId(), Arrays.asList(authorizedUser.getId()), req.getEntityCode(), isPrePayment);
        Integer warningCount = baseBillService.countWarningBillByTenantIdAndScanUserId(authorizedUser.getTenantId(), Arrays.asList(authorizedUser.getId()), req.getEntityCode(), isPrePayment);
        int day = configSettingsService.select(authorizedUser.getTenantId(), "search_no_real_day", Integer.class, 0);
        List<ImageEntity> imageEntityList = imageService.countImagesNoRelLastDayByCreateUserId(authorizedUser.getId(), day);
        BillSummaryCount summaryCount = new BillSummaryCount();
        summaryCount.setPendingSubmitCount(pendingSubmitCount);
        summaryCount.setExceptionCount(exceptionCount);
        summaryCount.setWarningCount(warningCount);
        summaryCount.setImageCount(baseBillService.selectTicketImageCount(authorizedUser.getTenantId(), Arrays.asList(authorizedUser.getId()), req.getEntityCode(), isPrePayment));
        summaryCount.setNoRelImageCount(imageEntityList.size());
        summaryCount.setBatchNo(imageEntityList.stream().map(ImageEntity::getBatchNo).distinct().collect(Collectors.toList()));
        summaryCount.setStartTime(DateHelp.getDataZero(day));
        summaryCount.setEndTime(DateHelp.getEndTime());
        return CommonResponse.ok("", summaryCount);
    }
}
