/*
 * Commits bills for the "wilmar" dispatch tenant, locking bills and their tickets and queueing
 * image sync messages. process reads the current user, keeps only bill codes that
 * billImageTicketService.checkCommitStatus accepts, and hands them to wilmar. wilmar first stores
 * cover images for entities that carry a serial number, then locks each bill with tickets and
 * calls sendData for most of them. sendData marks images and tickets as committed and publishes to
 * "syncImageUploadInfoQueue", reusing one parameter map for both messages it may send. The
 * response reports selected, successful, failed and skipped counts.
 */
package com.calnelor.elephant.image.controller.billdata.process.commit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageOperateTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.image.client.model.EntityObj;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarBillDataCommitProcess extends BillDataCommitProcess{
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private SaveImageOrCopyBase64Process saveImageOrCopyBase64Process;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private ImageService imageService;

    /**
     * Base checks run first; entities must then be non-empty, because process streams
     * getEntities() without a null check.
     */
    @Override
    protected void check(BaseBillCommitRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getEntities(), "entities不能为空");
    }

    @Override
    protected CommonResponse<JSONObject> process(BaseBillCommitRequest request) throws RuntimeException {
        // The tenant id from this user scopes every query and update below, so a missing login is
        // rejected before any work.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Serializing the request can throw; the catch keeps a logging failure from aborting the
        // commit.
        try {
            logger.debug("提交参数:{}", JSONObject.toJSONString(request));
        } catch (Exception e) {
            logger.info("提交日志异常!");
        }
        // Duplicate bill codes stay in this list, so each duplicate is counted separately in
        // selectedCount.
        List<String> billCodes = request.getEntities().stream().map(EntityObj::getBillCode).collect(Collectors.toList());
        List<String> commitBillCodes = Lists.newArrayList();
        // Codes rejected by checkCommitStatus are never committed and are reported as
        // calculateCount.
        for (String billCode : billCodes) {
            boolean commitStatus = billImageTicketService.checkCommitStatus(authorizedUser.getTenantId(), billCode);
            if (commitStatus) {
                commitBillCodes.add(billCode);
            }
        }
        // count is the number of bill rows actually updated by wilmar, not the number of bills
        // passed in.
        int count = wilmar(authorizedUser.getTenantId(),commitBillCodes, request);
        JSONObject result = new JSONObject();
        // Example: 5 selected, 4 pass checkCommitStatus, 3 rows updated gives successfulCount 3,
        // failedCount 1 and calculateCount 1.
        result.put("selectedCount", billCodes.size());
        result.put("successfulCount", count);
        result.put("failedCount",(commitBillCodes.size() - count));
        result.put("calculateCount",(billCodes.size() - commitBillCodes.size()));
        return CommonResponse.ok("成功", result);
    }

    /**
     * The count is held in a one-element array so the forEach lambdas below can add to it; an
     * empty code list returns 0 without touching storage.
     */
    private int wilmar(Long tenantId, List<String> billCodes, BaseBillCommitRequest request){
        Integer[] count = {0};
        if(ValidatorUtil.isEmpty(billCodes)){
            return count[0];
        }
        // Keeps only the request entities whose bill code passed the commit check.
        List<EntityObj> entityObjList = request.getEntities().stream().filter(entityObj -> billCodes.contains(entityObj.getBillCode())).collect(Collectors.toList());
        //如果是套打或者原始图片有制作封面，在提交的的时候再调用存图储存
        entityObjList.forEach(entityObj -> {
            // Only entities with a serial number trigger a save, using the entity URL as image
            // content, the bill code as both billCode and rid, and the MAKE_COVER type.
            if(ValidatorUtil.isNotEmpty(entityObj.getSerialNumber())){
                SaveImageOrCopyRequest saveImageOrCopyRequest = new SaveImageOrCopyRequest();
                saveImageOrCopyRequest.setBillCode(entityObj.getBillCode());
                saveImageOrCopyRequest.setImageContent(entityObj.getUrl());
                saveImageOrCopyRequest.setType(ImageOperateTypeEnum.MAKE_COVER.getCode());
                saveImageOrCopyRequest.setRid(entityObj.getBillCode());
                saveImageOrCopyBase64Process.execute(0L,saveImageOrCopyRequest);
            }
        });
        // Bills whose ticketCount is null or zero are skipped entirely, so they add nothing to
        // count and end up in failedCount.
        List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(tenantId, billCodes);
        list.stream().filter(r -> null != r.getTicketCount() && r.getTicketCount() > 0).forEach(dataEntity -> {
            //不面对客户手工录入的接收方式为数据接口的采购发票，直接锁定
            Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
            Matcher matcher = pattern.matcher(dataEntity.getBillCode());
            // Matching purchase bills only get bill_data_status locked, not bill_check_status;
            // their tickets are reset to to-be-submitted only when the update changed a row, and
            // sendData is not called for them.
            if("purchaseBill".equals(dataEntity.getBillTypeCode()) && matcher.find()){
                JSONObject jsonMap = new JSONObject();
                jsonMap.put("bill_data_status", BillDataStatusEnum.BENN_LOCKED.getCode());
                long currentTime = System.currentTimeMillis();
                jsonMap.put("bill_data_time", currentTime);
                int row = baseBillService.updateByBillIdSelective(dataEntity.getId(),jsonMap);
                if(row > 0){
                    updateTicketToBeCommit(tenantId,dataEntity.getBillCode());
                }
                count[0] +=  row;
            } else {
                // Other bills are locked only when they are not flagged as exceptions and have a
                // zero or null exception count; bill_check_status is also locked, and SAP sync
                // enabled, only when the warning count is zero or null too.
                boolean isSendSap = false;
                if(YesOrNoEnum.NO.getCode().equals(dataEntity.getIsException()) && (Integer.valueOf(0).equals(dataEntity.getExceptionCount())
                        || null == dataEntity.getExceptionCount())){
                    JSONObject jsonMap = new JSONObject();
                    jsonMap.put("bill_data_status", BillDataStatusEnum.BENN_LOCKED.getCode());
                    if(Integer.valueOf(0).equals(dataEntity.getWarningCount())|| null == dataEntity.getWarningCount()){
                        jsonMap.put("bill_check_status", BillCheckStatusEnum.BENN_LOCKED.getCode());
                        isSendSap = true;
                    }
                    long currentTime = System.currentTimeMillis();
                    jsonMap.put("bill_data_time", currentTime);
                    int row = baseBillService.updateByBillIdSelective(dataEntity.getId(),jsonMap);
                    count[0] +=  row;
                }
                // sendData runs even when the bill was not locked, with isSendSap left false in
                // that case.
                sendData(dataEntity, isSendSap, PageCodeEnum.SCAN.getCode());
            }
        });
        return count[0];
    }

    /**
     * Loads the bill's tickets by code and does nothing when there are none.
     */
    private void updateTicketToBeCommit(Long tenantId, String billCode) {
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId ,billCode);
        if(ValidatorUtil.isEmpty(ticketEntityList)){
            return;
        }
        updateTicketToBeCommit(ticketEntityList);
    }

    /**
     * Each ticket gets its own update setting ticket_check_status to TO_BE_SUBMIT and
     * handle_status to NO.
     */
    private void updateTicketToBeCommit(List<TicketEntity> ticketEntityList){
        ticketEntityList.forEach(r -> {
            Map<String, Object> update = Maps.newHashMap();
            update.put("ticket_check_status", BillCheckStatusEnum.TO_BE_SUBMIT.getCode());
            update.put("handle_status", YesOrNoEnum.NO.getCode());
            ticketService.updateTicketByParam(r.getId(),"ticket",update);
        });
    }

    /**
     * With no images for the bill this returns at once, so neither queue message is sent and no
     * ticket is touched.
     */
    public void sendData(BaseBillEntity billEntity, boolean isSendSap, String pageCode) {
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(billEntity.getTenantId(), billEntity.getBillCode());
        if(ValidatorUtil.isEmpty(imageEntityList)){
            return;
        }
        //套打数据不走单证传图
        boolean isCover = false;
        // isCover is false only for purchase bills whose code starts with "AP" and for bank bills;
        // every other bill type counts as cover data.
        if((("purchaseBill".equals(billEntity.getBillTypeCode()) && billEntity.getBillCode().startsWith("AP")) || "bankBill".equals(billEntity.getBillTypeCode()))){
            isCover = false;
        } else {
            isCover = true;
        }
        Map<String, Object> paramMap = Maps.newHashMap();
        Date commitTime = DateHelp.getNowDate();
        //发送SAP同步信息
        if(isSendSap){
            List<Long> sapImageIds = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
            paramMap.put("handleType", Constants.NUMBER_ZERO);
            paramMap.put("sapImageIds",sapImageIds);
            paramMap.put("isCover", isCover);
            paramMap.put("tenantId", billEntity.getTenantId());
            paramMap.put("billCode", billEntity.getBillCode());
            paramMap.put("pageCode", pageCode);
            billImageTicketService.updateImageCommit(paramMap, billEntity.getImageId(), null, null, commitTime);
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(billEntity.getTenantId() ,sapImageIds);
            ticketEntityList.forEach(r -> {
                Map<String, Object> updateTicket = Maps.newHashMap();
                ticketService.setTicketCommit(updateTicket, BillCheckStatusEnum.BENN_LOCKED.getCode(), null,
                        null, commitTime);
                ticketService.updateTicketByParam(r.getId(),"ticket",updateTicket);
            });
            rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue",paramMap);
        }
        // Single pass: an attachment is collected only if its ticket image is in a non-NO
        // exception state and appeared earlier in imageEntityList, since errorTicketList grows as
        // the loop runs.
        List<Long> errorTicketList = Lists.newArrayList();
        List<Long> tempList = Lists.newArrayList();
        imageEntityList.forEach(r -> {
            if(ImageTypeEnum.TICKET.getCode().equals(r.getImageType())
                    && !ImageExceptionStatusEnum.NO.getCode().equals(r.getExceptionStatus())){
                errorTicketList.add(r.getId());
            }
            if(ImageTypeEnum.ATTACHMENT.getCode().equals(r.getImageType())
                    && null != r.getTicketImageId() && r.getTicketImageId() > 0 && errorTicketList.contains(r.getTicketImageId())){
                tempList.add(r.getId());
            }
        });

        // Tickets tied to those attachments, or flagged with an exception or warning status of
        // YES, go back to to-be-submitted; all others are committed.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(billEntity.getTenantId() ,billEntity.getBillCode());
        List<TicketEntity> toCommitList = Lists.newArrayList();
        List<TicketEntity> commitList = Lists.newArrayList();
        ticketEntityList.forEach(r -> {
            if(null != tempList && tempList.contains(r.getImageId())){
                toCommitList.add(r);
            }else if(ValidatorUtil.isNotEmpty(r.getExceptionStatus()) && YesOrNoEnum.YES.getCode().equals(r.getExceptionStatus())
                    || ValidatorUtil.isNotEmpty(r.getWarningStatus()) && YesOrNoEnum.YES.getCode().equals(r.getWarningStatus())) {
                toCommitList.add(r);
            }else{
                commitList.add(r);
            }
        });
        if(ValidatorUtil.isNotEmpty(toCommitList)){
            updateTicketToBeCommit(toCommitList);
        }
        if(ValidatorUtil.isNotEmpty(commitList)){
            // purchaserIds holds the image ids of the committable tickets, not ticket ids.
            List<Long> purchaserIds = commitList.stream().map(r -> r.getImageId()).collect(Collectors.toList());
            paramMap.put("purchaserIds", purchaserIds);
            // Array so the lambda can read the status; cover bills are set to to-be-submitted
            // instead of locked.
            Integer [] ticketCheckStatus = {BillCheckStatusEnum.BENN_LOCKED.getCode()};
            if(isCover){
                ticketCheckStatus[0] = BillCheckStatusEnum.TO_BE_SUBMIT.getCode();
            }
            // Unlike the SAP branch, no bill image id is passed here; paramMap already carries
            // purchaserIds and any SAP entries added above.
            billImageTicketService.updateImageCommit(paramMap, null, null, null, commitTime);
            commitList.forEach(r -> {
                Map<String, Object> updateTicket = Maps.newHashMap();
                ticketService.setTicketCommit(updateTicket, ticketCheckStatus[0],null,
                        null, commitTime);
                ticketService.updateTicketByParam(r.getId(),"ticket",updateTicket);
            });
            // Only non-cover bills publish this second message, which reuses paramMap and so also
            // carries sapImageIds and handleType when SAP sync ran.
            if(!isCover){
                paramMap.put("tenantId", billEntity.getTenantId());
                paramMap.put("billCode", billEntity.getBillCode());
                paramMap.put("pageCode", pageCode);
                paramMap.put("isCover", isCover);
                rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue",paramMap);
            }
        }
    }
}
