/*
 * Submits a batch of business bills from the scan-management page. process keeps only the bill
 * codes that pass checkCommitStatus. checkBillCommit then makes cover images for entities with a
 * serial number, and locks each qualifying bill that has no exception. It also lets checkBackBill
 * decide what image upload data to sync, which is marked committed and sent to a RabbitMQ direct
 * exchange. The response reports selected, locked, unlocked-but-eligible and ineligible counts.
 */
package com.calnelor.elephant.wilmar.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageOperateTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BaseBillCommitRequest;
import com.calnelor.elephant.wilmar.image.client.model.EntityObj;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.wilmar.image.controller.image.process.SaveImageOrCopyBase64Process;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CheckBillCommitProcess extends AbstractProcess<BaseBillCommitRequest, JSONObject> {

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
        // The entity list must be non-empty; each entity supplies a bill code and optionally a
        // serial number and a cover URL.
        checkEmpty(request.getEntities(), "entities不能为空");
    }


    @Override
    protected CommonResponse<JSONObject> process(BaseBillCommitRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        Long tenantId = authorizedUser.getTenantId();
        JSONObject result = new JSONObject();

        //获取BillCodes
        List<String> billCodes = request.getEntities().stream().map(EntityObj::getBillCode).collect(Collectors.toList());

        List<String> commitBillCodes = Lists.newArrayList();

        //筛选可以提交的业务单
        for(String billCode : billCodes) {

            // Each code is checked on its own call, so a code sent twice is checked twice and
            // stays in both lists twice.
            boolean commitStatus = billImageTicketService.checkCommitStatus(authorizedUser.getTenantId(), billCode);
            if (commitStatus) {

                commitBillCodes.add(billCode);
            }
        }

        List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(tenantId, commitBillCodes);

        // The call fails only when no bill data is found for the eligible codes; bills not found
        // are simply left out.
        if (CollectionUtils.isEmpty(list)) {

            return CommonResponse.failed("没有找到业务单数据");
        }

        //提交逻辑
        int count = checkBillCommit( tenantId, commitBillCodes, request, authorizedUser);

        // Example: 5 codes sent, 4 eligible, 3 bills locked gives selectedCount 5, successfulCount
        // 3, failedCount 1, calculateCount 1.
        result.put("selectedCount", billCodes.size());
        result.put("successfulCount", count);
        result.put("failedCount", commitBillCodes.size() - count);
        result.put("calculateCount", billCodes.size() - commitBillCodes.size()); //不可提交的业务单数量
        return CommonResponse.ok("成功", result);
    }






    private int checkBillCommit(Long tenantId,  List<String> billCodes, BaseBillCommitRequest request, IAuthorizedUser authorizedUser) {

        List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(tenantId, billCodes);

        // With no eligible codes, nothing is generated or locked and 0 is counted.
        if (ValidatorUtil.isEmpty(billCodes)) {
            return 0;
        }

        // Only entities whose code passed the eligibility check are used for cover generation.
        List<EntityObj> entityObjList = request.getEntities().stream().filter(entityObj -> billCodes.contains(entityObj.getBillCode()))
                .collect(Collectors.toList());

        //有流水号的业务单生成封面影像
        entityObjList.forEach(entityObj -> {
            // The cover request uses the entity's URL as the image content, the MAKE_COVER type
            // and the bill code as rid; execute runs inline for each entity.
            if (ValidatorUtil.isNotEmpty(entityObj.getSerialNumber())) {

                SaveImageOrCopyRequest saveImageOrCopyRequest = new SaveImageOrCopyRequest();
                saveImageOrCopyRequest.setBillCode(entityObj.getBillCode());
                saveImageOrCopyRequest.setImageContent(entityObj.getUrl());
                saveImageOrCopyRequest.setType(ImageOperateTypeEnum.MAKE_COVER.getCode());
                saveImageOrCopyRequest.setRid(entityObj.getBillCode());

                saveImageOrCopyBase64Process.execute(0L, saveImageOrCopyRequest);
            }
        });



        // A one-element array holds the locked-row total so the lambda below can add to it. Only
        // bills with a positive ticket count, or with bill type otherBill, are processed, because
        // && binds tighter than ||.
        Integer[] count = {0};

        //验证bill是否存在发票上传成功的状态，不存在不能提交
        list.stream().filter(r->
            null != r.getTicketCount() && r.getTicketCount() > 0 || "otherBill".equals(r.getBillTypeCode())
        ).forEach(dataEntity-> {

                // This tells checkBackBill whether the bill was just locked.
                boolean isSendSap = false;

                //无异常的业务单锁定
                long currentTime = System.currentTimeMillis();
                // A bill is locked only when isException is NO and the exception count is null or
                // zero; other bills still go through the sync step below.
                if (YesOrNoEnum.NO.getCode().equals(dataEntity.getIsException())
                        && (null == dataEntity.getExceptionCount() || Integer.valueOf(0).equals(dataEntity.getExceptionCount()))) {

                    JSONObject jsonMap = new JSONObject();
                    // Both the data and check statuses get the same locked code and the same time.
                    jsonMap.put("bill_data_status",BillCheckStatusEnum.BENN_LOCKED.getCode());
                    jsonMap.put("bill_data_time", currentTime);
                    jsonMap.put("bill_check_status", BillCheckStatusEnum.BENN_LOCKED.getCode());
                    jsonMap.put("bill_check_time", currentTime);
                    isSendSap = true;
                    // The rows changed are added to the count, so a lock that changes nothing does
                    // not count as a success.
                    int row = baseBillService.updateByBillIdSelective(dataEntity.getId(), jsonMap);
                    count[0] += row;
                }

                //检查退回情况，获取需要同步的数据
                Map<String, Object> sendMq = billImageTicketService.checkBackBill(dataEntity, isSendSap, PageCodeEnum.SCAN_MANAGE.getCode());

                // An empty map from checkBackBill means nothing needs syncing, so the image commit
                // update and the message are both skipped.
                if (sendMq.size() > 0) {
                    //更新影像提交信息，发送同步
                    billImageTicketService.updateImageCommit(sendMq, dataEntity.getImageId(), authorizedUser.getId(), authorizedUser.getUsername(), DateHelp.getNowDate());

                    // tenantId, billCode and pageCode are added after updateImageCommit has used
                    // the map, so only the message carries them.
                    sendMq.put("tenantId", dataEntity.getTenantId());
                    sendMq.put("billCode", dataEntity.getBillCode());
                    sendMq.put("pageCode", PageCodeEnum.SCAN_MANAGE.getCode());

                    // One message per bill goes to syncImageUploadInfoQueue through the direct
                    // exchange.
                    rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMq);
                }
        });

        // This is the number of rows locked, and it can be less than the number of eligible codes.
        return count[0];
    }
}
