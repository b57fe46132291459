/*
 * Deletes a single bill, keyed by its code, together with its images and tickets, and records a
 * reason for the deletion. check requires a non-blank remark. process loads the bill in the user's
 * tenant, gathers its image ids, and builds a message map from OpenapiService payloads: delete
 * information, plus a withdrawal payload for locked bills. It then sends the map to a RabbitMQ
 * queue and writes a DELETE operation log with the remark. Only after these steps does it remove
 * the bill, images and tickets.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.wilmar.image.client.model.DeleteOtherBillRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BillOperationLogService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.BillOperationTypeEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除其他单据信息
 */
@Service
public class DeleteOtherBillDataProcess extends AbstractKeyProcess<String, DeleteOtherBillRequest, Boolean> {

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    protected OpenapiService openapiService;

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    @Autowired
    private BillOperationLogService billOperationLogService;

    @Override
    protected void check(String billCode, DeleteOtherBillRequest request) throws ValidationException {
        // Only the remark is validated here; the bill code key is checked in process by loading
        // the bill. A blank remark is refused because it is stored as the deletion reason in the
        // operation log.
        if(StringUtils.isBlank(request.getRemark())){
            throw new ValidationException("\u5355\u636e\u5220\u9664\u539f\u56e0\u4e0d\u80fd\u4e3a\u7a7a");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(String billCode, DeleteOtherBillRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("\u83b7\u53d6\u7528\u6237\u4fe1\u606f\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u767b\u9646");
        }
        Long tenantId = authorizedUser.getTenantId();

        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // A missing bill ends the request here, before any message is sent or any data is deleted.
        checkEmpty(billEntity, "\u5355\u636e\u4e0d\u5b58\u5728");

        //查询单据下影像
        List<Long> imageIds = imageService.selectImageIdsByBillCodes(tenantId, Arrays.asList(billCode));
        // sendMap becomes the queue message body, holding the keys sharepointList, sapMap
        // (conditionally), tenantId, billCode and billTypeCode.
        Map<String, Object> sendMap = Maps.newHashMap();

        //SharePoint删除信息
        List<String> sharepointList = openapiService.packageSharePointDeleteInfo(tenantId, imageIds);
        // The delete information is built from image ids read while the images still exist, since
        // deleteImages runs only at the end.
        sendMap.put("sharepointList", sharepointList);

        //SAP数据撤回
        if(BillDataStatusEnum.BENN_LOCKED.getCode().equals(billEntity.getBillDataStatus())){
            // Only a bill in BENN_LOCKED status gets a sapMap entry. For any other status that key
            // is absent from the message.
            Map<String,Object> sapMap = openapiService.pushBillTicketInfoSAP(tenantId, billEntity.getBillCode(), imageIds, "03");
            sendMap.put("sapMap", sapMap);
        }
        // These fields are added whatever the status, so every message carries tenantId, billCode
        // and billTypeCode.
        sendMap.put("tenantId", tenantId);
        sendMap.put("billCode", billCode);
        sendMap.put("billTypeCode", billEntity.getBillTypeCode());

        //rabbitmq入队列
        rabbitmqUtils.sendByDirectExchange("syncImageDeleteInfoQueue", sendMap);

        //记录到操作日志表
        billOperationLogService.insertBillOperationLog(billEntity.getBillCode(), billEntity.getBillTypeCode(), BillOperationTypeEnum.DELETE.getCode(),
                null, authorizedUser.getId(), authorizedUser.getUsername(), request.getRemark());

        //删除单据信息
        baseBillService.deleteListBillData(tenantId, Arrays.asList(billCode));

        // 影像、凭证数据删除
        imageService.deleteImages(tenantId, imageIds);
        // Tickets are removed by the same image ids that were collected before the images were
        // deleted, so the list stays usable after deleteImages.
        ticketService.deleteBaseTicketByImageIds(imageIds);
        // Success is returned once every call completes. A failure in any step surfaces as an
        // exception rather than as a failed response.
        return CommonResponse.ok("\u5220\u9664\u6210\u529f", true);
    }
}
