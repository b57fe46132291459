/*
 * Reports a recognition failure for attachment tickets, including comparison attachments, whose
 * image in the check params has recognition status RecStatus._3. When the tenant's
 * image_to_annex_seconds setting is positive and recognition took longer than that, the TIMEOUT
 * display key is used; otherwise the FAILED key is. Both paths pass the same default message and
 * use the path-derived result type. ConfigSettingsService is injected through the constructor and
 * queried on each check.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 识别失败检查
 */
@Component
public class TicketRecFailedCheck extends TicketCheck {

    /**
     * 检查代码
     */
    public static final String CHECK_CODE = "rec_failed_check";

    /**
     * 图像
     */
    public static final String IMAGE = "image";

    /**
     * 展示文本
     */
    public enum DisplayText {
        FAILED("发起失败"),
        TIMEOUT("识别超时"),;

        private String code;

        public String getCode() {
            return code;
        }

        DisplayText(String code) {
            this.code = code;
        }
    }

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        //1. 加载检查配置
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        //3. 具体检查过程
        JSONObject ticket = checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // String.contains is a substring test, so a ticket code qualifies when it appears anywhere
        // inside either attachment code.
        if (!EntityMeta.TicketAttachment.code().contains(ticketCode) &&
                !EntityMeta.CompareTicketAttachment.code().contains(ticketCode)) {
            return PASS;
        }

        // The image comes from the check params under the key image, not from the entity; without
        // it the check passes.
        JSONObject image = (JSONObject) checkParams.get(IMAGE);
        if (image == null) {
            return PASS;
        }

        String recStatus = image.getString(EntityMeta.Image.REC_STATUS.code());
        // The constant's code is the receiver of equals, so a null status simply passes rather
        // than throwing.
        if (!RecStatus._3.getCode().equals(recStatus)) {
            return PASS;
        }

        Long tenantId = image.getLong(EntityMeta.Image.TENANT_ID.code());
        Long recStartTime = image.getLong(EntityMeta.Image.REC_START_TIME.code());
        Long recEndTime = image.getLong(EntityMeta.Image.REC_END_TIME.code());
        // The threshold defaults to 0 when the tenant has no setting, which disables the timeout
        // branch.
        int imageToAnnexSeconds = configSettingsService.select(tenantId, "image_to_annex_seconds", Integer.class, 0);
        // The threshold is scaled by 1000 before comparison. With a threshold of 30, start 1000
        // and end 32000 give 31000 > 30000, so TIMEOUT is chosen. A missing start or end time
        // skips to FAILED.
        if (recStartTime != null && recEndTime != null && imageToAnnexSeconds > 0 && (recEndTime - recStartTime) > (imageToAnnexSeconds * 1000L)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TIMEOUT.getCode(), checkParams, "未识别出图像信息，请删除重新上传");
            return result(type, display);
        }

        // Every other RecStatus._3 image, including one whose recognition time stays within the
        // threshold, gets the FAILED key.
        String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.FAILED.getCode(), checkParams, "未识别出图像信息，请删除重新上传");
        return result(type, display);
    }

    public TicketRecFailedCheck(ConfigSettingsService configSettingsService) {
        this.configSettingsService = configSettingsService;
    }

    private final ConfigSettingsService configSettingsService;

}
