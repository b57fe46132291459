/*
 * Finishes a sent-back bill by giving it a new serial number and storing the supplied URL content
 * as its cover image through SaveImageOrCopyBase64Process with the MAKE_COVER type. When isCommit
 * is YES, it then marks all the bill's images as committed and queues a sync message listing them.
 * The serial number update runs before the cover is saved, and nothing here undoes it if saving
 * fails.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageOperateTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BackBillGenerateCoverRequest;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.wilmar.image.controller.image.process.SaveImageOrCopyBase64Process;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackBillGenerateCoverProcess extends AbstractProcess<BackBillGenerateCoverRequest, Boolean> {

    @Autowired
    private SaveImageOrCopyBase64Process saveImageOrCopyBase64Process;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Override
    protected void check(BackBillGenerateCoverRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "billCode不能为空");
        checkEmpty(request.getUrl(), "url不能为空");
        checkEmpty(request.getSerialNumber(), "serialNumber不能为空");
        // isCommit only needs to be non-empty here; any value other than the YES code is accepted
        // and simply skips the sync step.
        checkEmpty(request.getIsCommit(), "isCommit不能为空");

    }

    @Override
    protected CommonResponse<Boolean> process(BackBillGenerateCoverRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // 更新业务单流水号
        billImageTicketService.updateTicketSerialNumber(authorizedUser.getTenantId(), request.getBillCode(),request.getSerialNumber(), "退回生成清单");

        //生成清单
        SaveImageOrCopyRequest saveImageOrCopyRequest = new SaveImageOrCopyRequest();
        saveImageOrCopyRequest.setBillCode(request.getBillCode());
        // The URL string is passed through as the image content, and the bill code doubles as rid
        // on the next line.
        saveImageOrCopyRequest.setImageContent(request.getUrl());
        saveImageOrCopyRequest.setType(ImageOperateTypeEnum.MAKE_COVER.getCode());
        saveImageOrCopyRequest.setRid(request.getBillCode());
        CommonResponse<Boolean> response = saveImageOrCopyBase64Process.execute(0L,saveImageOrCopyRequest);
        // A failure from the cover save is not thrown; its message is passed back in a failed
        // response.
        if (CommonResponse.OK.equals(response.getCode())) {
            // sendData runs only after the cover save reports OK, so a failed save never triggers
            // a sync.
            if (YesOrNoEnum.YES.getCode().equals(request.getIsCommit())) {
                //发送同步数据
                sendData(authorizedUser.getTenantId(), request.getBillCode());
            }
            return CommonResponse.ok("成功");
        }
        return CommonResponse.failed(response.getMessage());
    }

    private void sendData(Long tenantId, String billCode) {

        // Images are read after the cover save has returned.
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        // A bill with no images returns early, so neither the commit update nor the queue message
        // happens.
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return;
        }
        List<Long> sapImageIds = Lists.newArrayList();
        List<Long> sharepointIds = Lists.newArrayList();
        // Every image goes into sapImageIds, but sharepointIds only gets images whose isCommit is
        // empty or NO. For example, images 1 (YES), 2 (NO) and 3 (null) give sapImageIds [1, 2, 3]
        // and sharepointIds [2, 3].
        imageEntityList.forEach(r -> {
            sapImageIds.add(r.getId());
            if (ValidatorUtil.isEmpty(r.getIsCommit()) || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())) {
                sharepointIds.add(r.getId());
            }
        });

        // Only the sapImageIds list is placed in the map given to updateImageCommit, so every
        // image of the bill is marked, along with the current date.
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("sapImageIds", sapImageIds);
        //更新影像提交信息
        billImageTicketService.updateImageCommit(paramMap, null, null, null, DateHelp.getNowDate());

        // 发送信息到影像同步队列
        Map<String, Object> sendMap = Maps.newHashMap();
        // The receiving side reads these keys by name, including the shareponitIds spelling, so
        // any key change must be made there too.
        sendMap.put("handleType", Constants.NUMBER_ZERO);
        sendMap.put("sapImageIds", sapImageIds);
        sendMap.put("shareponitIds", sharepointIds);
        sendMap.put("isCover", false);
        sendMap.put("tenantId", tenantId);
        sendMap.put("billCode", billCode);
        sendMap.put("pageCode", "backCommit");

        // The message is sent only after updateImageCommit has run, so the commit update comes
        // before the sync request.
        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMap);

    }
}
