/*
 * Flags attachment tickets whose image took longer to recognise than a tenant-configured number of
 * seconds. It loads the image by image_id and compares the recognition end time with the start
 * time plus image_to_annex_seconds. Images that don't require OCR, that lack a start or end time,
 * or that have no usable setting are skipped. Every skip path returns an empty string.
 */
package com.calnelor.elephant.wilmar.image.core.check.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 附件单证识别是否超时校验
 */
@Component
public class TicketRecTimeoutCheck extends AbstractTicketCheck{

    public static final String CHECK_CODE = "rec_timeout_check";

    @Autowired
    private ImageService imageService;
    @Autowired
    private ConfigSettingsService configSettingsService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        JSONObject ticket = checkParams.getEntity(JSONObject.class);
        if (ticket == null) {
            return "";
        }
        String ticketCode = ticket.getString("ticket_code");
        if (!"ticketAttachment".equals(ticketCode)) {
            return "";
        }
        Long tenantId = ticket.getLong("tenant_id");
        Long imageId = ticket.getLong("image_id");
        // A missing or non-positive id passes without a database lookup.
        if (imageId == null || imageId <= 0) {
            return "";
        }
        ImageEntity imageEntity = imageService.selectOne(imageId);
        if (imageEntity == null) {
            return "";
        }
        // Images marked NOT_NEED for OCR are never judged for timeout.
        if (RequireOcrFlagEnum.NOT_NEED.getCode().equals(imageEntity.getRequireOcrFlag())) {
            return "";
        }

        // 没有开始结束时间，暂不处理
        if (imageEntity.getRecStartTime() == null || imageEntity.getRecEndTime() == null) {
            return "";
        }

        // The setting falls back to 0 when absent, and any value of 0 or less turns the check off.
        int waitSeconds = configSettingsService.select(tenantId, "image_to_annex_seconds", Integer.class, 0);
        if (waitSeconds <= 0) {
            return "";
        }
        // With a start of 10:00:00 and 120 seconds, the due time is 10:02:00. An end of 10:02:01
        // fails, while exactly 10:02:00 passes because the test is strictly greater.
        Date dueDate = DateUtils.addSeconds(imageEntity.getRecStartTime(), waitSeconds);
        if (imageEntity.getRecEndTime().getTime() > dueDate.getTime()) {
            return "该单证识别超时或识别失败，请联系运维支持重新发起识别;";
        }

        return "";
    }
}
