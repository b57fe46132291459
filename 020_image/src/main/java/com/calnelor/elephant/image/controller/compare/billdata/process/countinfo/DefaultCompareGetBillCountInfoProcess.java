/*
 * Gathers the current user's bill summary: bills pending submit, exception bills, warning bills
 * and ticket images. All four are scoped by tenant, by this user as scan user, by entity code and
 * by a prepayment flag. The summary also lists the user's images that have no matching data within
 * a configured number of days, with their distinct batch numbers and the time window. Each figure
 * comes from its own service query.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process.countinfo;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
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

/**
 * 描述：
 * <p>
 * 每日无对应图片数量
 */
@Service
@Dispatch(isDefault = true)
public class DefaultCompareGetBillCountInfoProcess extends AbstractProcess<GetCountInfoRequest, BillSummaryCount> {

    @Autowired
    private CompareBaseBillService baseBillService;
    @Autowired
    private CompareImageService imageService;
    @Autowired
    private ConfigSettingsService configSettingsService;


    @Override
    protected CommonResponse<BillSummaryCount> process(GetCountInfoRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // isPrePayment is 1 only when pageCode equals the ADVANCE_PAYMENT code and 0 otherwise,
        // including for a null pageCode, because the enum code is the receiver of equals.
        Integer isPrePayment = PageCodeEnum.ADVANCE_PAYMENT.getCode().equals(request.getPageCode()) ? 1 : 0;


        // The entity code "baseBill" is replaced with an empty string on the request itself, so
        // every later query, and any later reader of the request, sees "" instead.
        if ("baseBill".equals(request.getEntityCode())) {
            request.setEntityCode("");
        }

        //待提交单据总数
        Integer pendingSubmitCount = baseBillService.countBillByTenantIdAndScanUserId(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), isPrePayment);
        //待提交异常单据总数
        Integer exceptionCount = baseBillService.countExceptionBillByTenantIdAndScanUserId(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), isPrePayment);
        //待提交预警单据总数
        Integer warningCount = baseBillService.countWarningBillByTenantIdAndScanUserId(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), isPrePayment);
        //搜索无对应图片天数
        int day = configSettingsService.select(authorizedUser.getTenantId(), "search_no_real_day", Integer.class, 0);
        //每天没有对应数据的图片
        List<ImageEntity> imageEntityList = imageService.countImagesNoRelLastDayByCreateUserId(authorizedUser.getId(), day);

        //OCR影像导入单据总数
        BillSummaryCount summaryCount = new BillSummaryCount();
        summaryCount.setPendingSubmitCount(pendingSubmitCount);
        summaryCount.setExceptionCount(exceptionCount);
        summaryCount.setWarningCount(warningCount);
        // selectTicketImageCount takes the same tenant, single-user list, entity code and flag as
        // the three counts above.
        summaryCount.setImageCount(baseBillService.selectTicketImageCount(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), isPrePayment));
        //每天没有对应数据的图片总数
        summaryCount.setNoRelImageCount(imageEntityList.size());
        // The image list was queried by user id and day count only, without the tenant id. Batch
        // numbers are deduplicated in first-seen order, so two images from batch B1 and one from
        // B2 give [B1, B2], while noRelImageCount is 3.
        summaryCount.setBatchNo(imageEntityList.stream().map(ImageEntity::getBatchNo).distinct().collect(Collectors.toList()));
        //一天的开始时间为0：00
        summaryCount.setStartTime(DateHelp.getDataZero(day));
        // The start depends on the day count read above with 0 as its default when the tenant has
        // no search_no_real_day setting; the end comes from DateHelp.getEndTime, independent of
        // it.
        summaryCount.setEndTime(DateHelp.getEndTime());

        return CommonResponse.ok("", summaryCount);
    }
}
