/*
 * Reports whether the ticket's image file is usable yet by matching its URL handle against
 * placeholder URLs. The image JSON comes from checkParams under the image key, and the empty
 * placeholder comes from ConfigSettingsService for the image's tenant. The transforming and
 * transform-failed placeholders come from ImageFileService. The tests run in that order and the
 * first match returns its message; any other handle passes.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TicketEmptyImageCheck extends TicketCheck {

    public static final String CHECK_CODE = "empty_image_check";
    /**
     * Key under which the caller puts the image JSON into checkParams.
     */
    public static final String IMAGE = "image";
    private final ConfigSettingsService configSettingsService;
    private final ImageFileService imageFileService;

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public List<CheckResult> check(CheckContext checkContext) {
        CheckParams checkParams = checkContext.getCheckParams();
        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());
        // 空板信息校验
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) return PASS;
        JSONObject image = (JSONObject) checkParams.get(IMAGE);
        // Both the ticket and the image must be present; without either one the check passes.
        if (image == null) return PASS;
        Long tenantId = image.getLong(EntityMeta.Image.TENANT_ID.code());
        String fileUrlHandle = image.getString(EntityMeta.Image.FILE_URL_HANDLE.code());
        String emptyUrl = configSettingsService.select(tenantId, EntityMeta.ConfigSettings.EMPTY_URL.code());
        // Matching ignores case. A null or empty handle counts as not ready, whatever the tenant's
        // empty URL is.
        if (StringUtils.equalsIgnoreCase(fileUrlHandle, emptyUrl) || StringUtils.isEmpty(fileUrlHandle)) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NOT_READY.getCode(), checkParams, "板式文件未就绪，请耐心等待");
            return result(type, display);
        }
        // Fetched only after the not-ready test, so a handle equal to the empty URL never triggers
        // this lookup.
        FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(tenantId);
        // If the config has no transforming URL, equalsIgnoreCase returns false for the non-empty
        // handle, so this step lets it through.
        if (StringUtils.equalsIgnoreCase(fileUrlHandle, fileTransformTypeConfig.getTransformingUrl())) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TRANSFORMING.getCode(), checkParams, "文件转换中，请稍后");
            return result(type, display);
        }
        // The failure message suggests retrying or uploading the layout file downloaded from the
        // tax authority.
        if (StringUtils.equalsIgnoreCase(fileUrlHandle, fileTransformTypeConfig.getTransformFailedUrl())) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.TRANSFORM_ERROR.getCode(), checkParams, "文件转换失败，请重试或者提交从国税下载的板式文件");
            return result(type, display);
        }
        return PASS;
    }

    /**
     * Both services are passed in through the constructor, which Spring calls because the class is
     * a component.
     */
    public TicketEmptyImageCheck(ConfigSettingsService configSettingsService, ImageFileService imageFileService) {
        this.configSettingsService = configSettingsService;
        this.imageFileService = imageFileService;
    }

    /**
     * Display text codes, one per outcome; users can override each default message by its code.
     */
    @Getter
    public enum DisplayText {
        /* 文件未转换完成 */
        NOT_READY("图片未就绪"),
        TRANSFORMING("转换中"),
        TRANSFORM_ERROR("转换失败")
        ;

        private String code;

        DisplayText(String code) {
            this.code = code;
        }
    }
}
