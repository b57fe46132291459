/*
 * Replaces the unhook flow for the wilmar tenant. It keeps the parent's check and filter, and adds
 * a user null check and a queue message. If the bill has already been returned and its back type
 * is not verify-back, delete data for the filtered image ids is built before the unhook. That data
 * goes to syncImageDeleteInfoQueue only when the unhook succeeds, after the bill level is reset.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process.unhook;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.wilmar.image.client.model.UnhookImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.enums.BackTypeEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarUnhookImageProcess extends DefaultUnhookImageProcess {

	/**
	 * The class needs its own injected copy because the parent's field is private.
	 */
	@Autowired
	private BillImageTicketService billImageTicketService;

	@Autowired
	private BaseBillService baseBillService;

	@Autowired
	private RabbitmqUtils rabbitmqUtils;

	@Override
	protected CommonResponse<Boolean> process(UnhookImageRequest o) throws RuntimeException {
        IAuthorizedUser userInfo = UserInfoHolder.get();
        // A missing user ends in a ValidationException asking the user to log in again, instead of
        // a dereference of null.
        if (null == userInfo) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Filtering first means the push data and the unhook both see only images with finished
        // recognition.
        String msg = filter(o);
        Long tenantId = userInfo.getTenantId();

        /*
        *  判断如果有退单信息，且状态为已经回传，则需要推送影像删除信息
        * */
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, o.getBillCode());
        Map<String, Object> pushData = Maps.newHashMap();
        // All three conditions must hold: the bill exists, its data status is BEEN_RETURNED, and
        // its back type is not VERIFY_BACK. Otherwise pushData stays an empty map.
        if (null != baseBillEntity && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus()) && !BackTypeEnum.VERIFY_BACK.getCode().equals(baseBillEntity.getBackType())) {
            pushData = billImageTicketService.setImageDeletePushData(tenantId, baseBillEntity, o.getImageIds());
            pushData.put("tenantId", tenantId);
            pushData.put("billCode", o.getBillCode());
            pushData.put("billTypeCode", baseBillEntity.getBillTypeCode());
        }

		boolean unhook = billImageTicketService.unhookImages(tenantId, o.getBillCode(), o.getImageIds());
		if (unhook) {
			billImageTicketService.resetLevel(tenantId, o.getBillCode());
            // An empty map, as when the bill was never returned, sends nothing. A failed unhook
            // never reaches this branch.
            if (null != pushData && pushData.size() > 0) {
                rabbitmqUtils.sendByDirectExchange("syncImageDeleteInfoQueue", pushData);
            }
			return CommonResponse.ok(msg, unhook);
		} else {
			return CommonResponse.failed(msg);
		}
	}

}
