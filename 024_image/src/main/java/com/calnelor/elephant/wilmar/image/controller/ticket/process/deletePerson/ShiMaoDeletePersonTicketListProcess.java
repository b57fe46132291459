/*
 * Batch-deletes a customer's tickets for the SMJT tenant code and passes the deletion on to
 * downstream systems. deleteTicketData returns the ticket and image ids it matched. The matched
 * images are sorted by source. For PSZS images, the linked tickets' reserved1 values are sent to a
 * RabbitMQ queue with a delete status. PSZS, scan and upload images are pushed through
 * OpenapiService, and the push results and invoice numbers are recorded. Only after that are the
 * images and tickets removed by image id, and the response reports whether every requested ticket
 * was deleted.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process.deletePerson;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.TenantCodeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageSourceEnum;
import com.calnelor.elephant.basecommon.openapi.OpenapiImageUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 *  客户批量删除处理类
 */
@Dispatch(tenantCode = "SMJT")
@Service
public class ShiMaoDeletePersonTicketListProcess extends DefaultDeletePersonTicketListProcess {
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    private OpenapiService openapiService;
    @Autowired
    private OpenapiImageUtils openapiImageUtils;

    /**
     * Rejects the request when the ticket id list or the ticket code is empty, because both are
     * passed straight to deleteTicketData.
     */
    @Override
    protected void check(DeleteTicketListRequest request) throws ValidationException {
        if (ValidatorUtil.isEmpty(request.getTicketIds())) {
            throw new ValidationException("单证ID集合【ticketIds】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getTicketCode())) {
            throw new ValidationException("单证code【ticketCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(DeleteTicketListRequest request) throws RuntimeException {
        // The tenant id of the current user is used for every service call below.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        boolean result = false;
        // The returned map is read by the keys "imageIds" and "ticketIds". Either entry may be
        // null, and CollectionUtils.isEmpty treats null as empty.
        Map<String,List<Long>> resultMap = billImageTicketService.deleteTicketData(authorizedUser.getTenantId(), request.getTicketIds(),
                request.getTicketCode());
        List<Long> imageIds = resultMap.get("imageIds");
        List<Long> ticketIds = resultMap.get("ticketIds");
        // If tickets matched but no images did, result stays false and the method ends with the
        // "无记录删除" failure.
        if (CollectionUtils.isEmpty(ticketIds)) {
            return CommonResponse.failed("没有找到可操作的数据");
        } else if (!CollectionUtils.isEmpty(imageIds)) {
            List<ImageEntity> imageEntityList = imageService.selectImages(authorizedUser.getTenantId(), imageIds);
            //同步数电
            List<Long> pushPSZSIds = Lists.newArrayList();//是数电  推送数电删除发票  推送sap更新影像状态
            List<Long> imageSysIds = Lists.newArrayList();//不是数电 推送sap更新影像状态
            // Images from any other source join neither list, so they are not pushed. They are
            // still deleted later, because that step uses the full imageIds.
            imageEntityList.stream().forEach(imageEntity -> {
                if (ImageSourceEnum.PSZS.getCode().equals(imageEntity.getImageSource())) {
                    pushPSZSIds.add(imageEntity.getId());
                } else if (ImageSourceEnum.SCAN.getCode().equals(imageEntity.getImageSource()) || ImageSourceEnum.UPLOAD.getCode().equals(imageEntity.getImageSource())) {
                    imageSysIds.add(imageEntity.getId());
                }
            });
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(authorizedUser.getTenantId(), pushPSZSIds);
            // reserved1 is taken only from tickets linked to PSZS images. An empty list means no
            // queue message is sent.
            List<String> reserved1s = ticketEntityList.stream().map(TicketEntity::getReserved1).collect(Collectors.toList());
            //数电推送发票删除
            if (ValidatorUtil.isNotEmpty(reserved1s)) {
                Map<String, Object> paramMap = Maps.newHashMap();
                paramMap.put("tenantId", authorizedUser.getTenantId());
                paramMap.put("reserved1s", reserved1s);
                paramMap.put("status", ExtStatusEnum.DELETE_SUCCESS.getCode());
                // The message carries the tenant id, the reserved1 values and the DELETE_SUCCESS
                // status code.
                rabbitmqUtils.sendByDirectExchange("syncTicketStatusQueue", paramMap);
            }
            //推送SAP
            List<Long> pushSAPImageIds = Lists.newArrayList();
            // PSZS ids come first, then the scan and upload ids. Each group keeps the order of
            // imageEntityList.
            pushSAPImageIds.addAll(pushPSZSIds);
            pushSAPImageIds.addAll(imageSysIds);
            List<Map<String,Object>> deleteMaps = openapiService.pushImageStructInfo(authorizedUser.getTenantId(), pushSAPImageIds,
                    0, TenantCodeEnum.SHIMAO.getCode());
            List<String> number = Lists.newArrayList();
            // Only entries whose invoiceMain is a non-empty JSONObject containing invoiceNo add a
            // number. Entries without it are skipped, not failed.
            deleteMaps.stream().forEach(stringObjectMap -> {
                if (stringObjectMap.get("invoiceMain") != null) {
                    JSONObject invoiceMain = (JSONObject) stringObjectMap.get("invoiceMain");
                    if (ValidatorUtil.isNotEmpty(invoiceMain) && invoiceMain.containsKey("invoiceNo")) {
                        number.add(invoiceMain.getString("invoiceNo"));
                    }
                }
            });
            //存储推送sap记录
            openapiImageUtils.syncBillInvoiceForSAP(authorizedUser.getTenantId(), deleteMaps, String.join(",", number));
            // Runs last, after the queue message and the push record. For example, invoice numbers
            // "A1" and "B2" were stored as "A1,B2". Its boolean is the only value that sets
            // result.
            result = billImageTicketService.deleteImageAndTicketByImageIds(authorizedUser.getTenantId(), imageIds);
        }
        if (result) {
            String message = "删除成功";
            // A partial delete changes the message. For example, 5 requested ids with 3 deleted
            // gives "5条记录成功删除3条".
            if (request.getTicketIds().size() != ticketIds.size()) {
                message = String.format("%d条记录成功删除%d条", request.getTicketIds().size(), ticketIds.size());
            }
            return CommonResponse.ok(message, true);
        }
        return CommonResponse.failed("无记录删除");
    }
}
