/*
 * Builds a bill and image summary for the logged-in user of tenant code CQP. It makes four bill
 * queries with flag 3, reads the search_no_real_day tenant setting, and fetches the user's images
 * that have no related data within that span. It then packs the counts, distinct batch numbers and
 * a time window into one BillSummaryCount. It follows the same steps as
 * DefaultGetBillCountInfoProcess, except that the flag is always 3 rather than derived from the
 * page code.
 */
package com.calnelor.elephant.image.controller.billdata.process.countinfo;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillSummaryCount;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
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
@Dispatch(tenantCode = "CQP")
public class CQPGetBillCountInfoProcess extends DefaultGetBillCountInfoProcess {

    /**
     * The parent's services are private fields, so this subclass holds its own injected
     * references.
     */
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private ConfigSettingsService configSettingsService;


    @Override
    protected CommonResponse<BillSummaryCount> process(GetCountInfoRequest request) throws RuntimeException {

        // Every query below is scoped by this user's tenant id and user id, so a missing user
        // fails here before any database work.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // This mutates the request, so the "baseBill" code reaches all four bill queries below as
        // an empty string.
        if ("baseBill".equals(request.getEntityCode())) {
            request.setEntityCode("");
        }

        //待提交单据总数
        Integer pendingSubmitCount = baseBillService.countBillByTenantIdAndScanUserId(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), 3);
        //待提交异常单据总数
        Integer exceptionCount = baseBillService.countExceptionBillByTenantIdAndScanUserId(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), 3);
        //待提交预警单据总数
        Integer warningCount = baseBillService.countWarningBillByTenantIdAndScanUserId(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), 3);
        //搜索无对应图片天数
        int day = configSettingsService.select(authorizedUser.getTenantId(), "search_no_real_day", Integer.class, 0);
        //每天没有对应数据的图片
        List<ImageEntity> imageEntityList = imageService.countImagesNoRelLastDayByCreateUserId(authorizedUser.getId(), day);

        //OCR影像导入单据总数
        BillSummaryCount summaryCount = new BillSummaryCount();
        // The three counts were each computed with the tenant id, a one-element list holding the
        // user id, the entity code and the fixed flag 3.
        summaryCount.setPendingSubmitCount(pendingSubmitCount);
        summaryCount.setExceptionCount(exceptionCount);
        summaryCount.setWarningCount(warningCount);
        // Queried inline with the same four arguments as the counts above.
        summaryCount.setImageCount(baseBillService.selectTicketImageCount(authorizedUser.getTenantId(),
                Arrays.asList(authorizedUser.getId()), request.getEntityCode(), 3));
        //每天没有对应数据的图片总数
        summaryCount.setNoRelImageCount(imageEntityList.size());
        // distinct keeps the first-seen order, so images with batches A, B, A give [A, B] here
        // while NoRelImageCount is 3.
        summaryCount.setBatchNo(imageEntityList.stream().map(ImageEntity::getBatchNo).distinct().collect(Collectors.toList()));
        //一天的开始时间为0：00
        summaryCount.setStartTime(DateHelp.getDataZero(day));
        // The start time uses the same day value that bounded the image search, so one setting
        // drives both.
        summaryCount.setEndTime(DateHelp.getEndTime());

        // Succeeds with an empty message once all fields are filled.
        return CommonResponse.ok("", summaryCount);
    }
}
