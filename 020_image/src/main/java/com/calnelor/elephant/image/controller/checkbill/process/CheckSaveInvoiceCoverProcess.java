/*
 * Turns each request entry that has a serial number into a cover image save through
 * SaveImageOrCopyBase64Process. For each entry whose save returns OK, it commits the bill's images
 * and queues a sync message. process needs a logged-in user from UserInfoHolder and takes the
 * tenant, id and name from it. sendData reloads the bill and picks the single-invoice or cover
 * path from the bill's imageId. It marks images committed through BillImageTicketService, then
 * sends one shared paramMap to the syncImageUploadInfoQueue direct exchange. Once the loop
 * finishes, process returns a plain success whatever each entry's outcome was.
 */
package com.calnelor.elephant.image.controller.checkbill.process;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageOperateTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.BillTicketBean;
import com.calnelor.elephant.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.image.controller.image.process.SaveImageOrCopyBase64Process;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CheckSaveInvoiceCoverProcess  extends AbstractProcess<BaseBillCommitRequest, BillTicketBean> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private ImageService imageService;

    @Autowired
    private SaveImageOrCopyBase64Process saveImageOrCopyBase64Process;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private TicketService ticketService;

    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getEntities(), "entities不能为空");
    }

    @Override
    protected CommonResponse<BillTicketBean> process(BaseBillCommitRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Entries without a serial number are skipped. A non-OK save for one entry only skips that
        // entry's sendData; the loop goes on to the other entries.
        request.getEntities().forEach(r -> {
            if(ValidatorUtil.isNotEmpty(r.getSerialNumber())) {
                SaveImageOrCopyRequest saveImageOrCopyRequest = new SaveImageOrCopyRequest();
                saveImageOrCopyRequest.setBillCode(r.getBillCode());
                saveImageOrCopyRequest.setImageContent(r.getUrl());
                // MAKE_COVER marks this save as a cover. The bill code is used both as billCode
                // and as rid, and the entry's url is the image content.
                saveImageOrCopyRequest.setType(ImageOperateTypeEnum.MAKE_COVER.getCode());
                saveImageOrCopyRequest.setRid(r.getBillCode());

                // The 0L first argument goes to execute unchanged. Only a response code equal to
                // CommonResponse.OK leads to the commit and queue steps.
                CommonResponse response = saveImageOrCopyBase64Process.execute(0L, saveImageOrCopyRequest);
                if (CommonResponse.OK.equals(response.getCode())) {
                    sendData(authorizedUser.getTenantId(), r.getBillCode(), authorizedUser.getId(), authorizedUser.getUsername());
                }
            }
        });

        return CommonResponse.ok("成功");
    }

    private void sendData(Long tenantId, String billCode, Long userId, String userName){
        // If no bill is found for this tenant and code, the method ends without committing images
        // or queuing a message.
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if(null == billEntity){
            return;
        }

        // A positive imageId on the bill selects the cover path, while a null, zero or negative id
        // keeps the single-invoice path. For example, imageId 57 gives isCover true and imageId 0
        // gives false.
        boolean isCover = false;
        if(ValidatorUtil.isNotEmpty(billEntity.getImageId()) && billEntity.getImageId() > 0L){
            isCover = true;
        }

        Map<String, Object> paramMap = Maps.newHashMap();
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(billEntity.getTenantId(), billEntity.getBillCode());
        //影像ids
        List<Long> sapImageIds = imageEntityList.stream().filter(r -> !ImageTypeEnum.BILL.getCode().equals(r.getImageType())).map(r -> r.getId()).collect(Collectors.toList());
        // sapImageIds holds every image id of the bill whose type is not BILL, and handleType is
        // fixed at zero here. This same map later gains purchaserIds, tenantId, billCode and
        // pageCode, so every entry put here travels with the queued message.
        paramMap.put("handleType", Constants.NUMBER_ZERO);
        paramMap.put("sapImageIds", sapImageIds);
        paramMap.put("isCover", isCover);//是否封面发票

        Date commitTime = DateHelp.getNowDate();
        //单张发票上送
        if(!isCover) {
            //需要同步至SAP发票
            List<Long> purchaserIds = imageEntityList.stream().filter(r -> !ImageExceptionStatusEnum.ERROR.getCode().equals(r.getExceptionStatus()) && (null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit()))).map(r -> r.getId()).collect(Collectors.toList());
            // purchaserIds keeps images that are not in ERROR status and not yet committed
            // (isCommit null or NO). If none remain, no commit call is made and the message goes
            // out without purchaserIds.
            if(!CollectionUtils.isEmpty(purchaserIds)) {
                paramMap.put("purchaserIds", purchaserIds);
                Map<String, Object> sendMap = Maps.newHashMap();
                sendMap.put("purchaserIds", purchaserIds);
                // A null image id is passed on the single-invoice path; the cover path passes the
                // bill's imageId in this position instead.
                billImageTicketService.updateImageCommit(paramMap, null, userId, userName, commitTime);
            }
        } else {//封面发票上送
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(billEntity.getTenantId(), billCode);
            // Every ticket of the bill is set to BENN_LOCKED, one update per ticket, before the
            // cover commit runs.
            ticketEntityList.forEach(r -> {
                //发票已制作封面
                Map<String, Object> updateTicket = Maps.newHashMap();
                updateTicket.put("ticket_check_status", BillCheckStatusEnum.BENN_LOCKED.getCode());
                ticketService.updateTicketByParam(r.getId(), "ticket", updateTicket);
            });
            //多张发票上送
            billImageTicketService.updateImageCommit(paramMap, billEntity.getImageId(), userId, userName, commitTime);
        }

        // These keys are added after the commit call. updateImageCommit therefore sees the map
        // without tenantId, billCode and pageCode, while the queued message carries them.
        paramMap.put("tenantId", tenantId);               // 租户id
        paramMap.put("billCode", billCode);                // 业务单号
        paramMap.put("pageCode", PageCodeEnum.SCAN_MANAGE.getCode());
        //同步普票上报
        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", paramMap);
    }
}
