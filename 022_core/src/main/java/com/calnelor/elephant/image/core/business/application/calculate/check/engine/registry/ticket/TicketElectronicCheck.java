/*
 * Checks that the file behind a ticket has a format allowed for its electronic invoice type. The
 * ticket's image is loaded through ImageService, from the compare image entity when the ticket
 * code starts with "compare". Its file type is then tested against one rule per type group: SE and
 * CE need OFD or PDF, CB, CT and CD need PDF, and QC and QS need PDF, XML or OFD, but only when a
 * user setting turns that rule on. The groups share no type, so at most one rule fires; otherwise
 * the ticket passes.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.CheckAllElectronicFileTypeConfig;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class TicketElectronicCheck extends TicketCheck {

    /**
     * Key for this check's config entries and the value returned by checkCode.
     */
    public static final String CHECK_CODE = "electronic_check";
    /**
     * Loads the image record whose file type is compared; set by the constructor.
     */
    private final ImageService imageService;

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
        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) return PASS;
        Long tenantId = ticket.getLong(EntityMeta.Ticket.TENANT_ID.code());
        Long imageId = ticket.getLong(EntityMeta.Ticket.IMAGE_ID.code());
        // A ticket not linked to an image, or whose image cannot be found, passes because there is
        // no file type to compare.
        if (imageId == null) return PASS;
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        String imageCode = StringUtils.startsWith(ticketCode, "compare") ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
        Image image = imageService.getImage(tenantId, imageId, imageCode);
        if (image == null) return PASS;
        // Read from the user config, not the system one; its checkFileType flag gates only the
        // QC/QS rule.
        CheckAllElectronicFileTypeConfig allElectronicFileTypeConfig = userConfig.getSettings(CheckAllElectronicFileTypeConfig.class);
        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        // Each rule uses its own display text code, so users can word the message per group even
        // though every default reads the same.
        if (InvoiceType.SE.getCode().equals(invoiceType) && !Arrays.asList(FileTypeEnum.OFD.getCode(), FileTypeEnum.PDF.getCode()).contains(image.getFileType())) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.SPECIAL.getCode(), checkParams, "文件格式与发票类型不匹配，请核实");
            return result(type, display);
        }
        if (InvoiceType.CE.getCode().equals(invoiceType) && !Arrays.asList(FileTypeEnum.OFD.getCode(), FileTypeEnum.PDF.getCode()).contains(image.getFileType())) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NORMAL.getCode(), checkParams, "文件格式与发票类型不匹配，请核实");
            return result(type, display);
        }
        if (Arrays.asList(InvoiceType.CB.getCode(), InvoiceType.CT.getCode(), InvoiceType.CD.getCode()).contains(invoiceType)
                && !FileTypeEnum.PDF.getCode().equals(image.getFileType())) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.OTHER.getCode(), checkParams, "文件格式与发票类型不匹配，请核实");
            return result(type, display);
        }
        // For example, a QC ticket whose file is PDF, XML or OFD always passes; with any other
        // file type it fails only when checkFileType is on.
        if (allElectronicFileTypeConfig.isCheckFileType() && Arrays.asList(InvoiceType.QC.getCode(), InvoiceType.QS.getCode()).contains(invoiceType)
                && Stream.of(FileTypeEnum.PDF, FileTypeEnum.XML, FileTypeEnum.OFD).noneMatch(f -> f.getCode().equals(image.getFileType()))) {
            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.ALL_ELECTRIC.getCode(), checkParams, "基于对电票的管理要求，数电发票需要上传XML\\PDF\\OFD格式发票源文件，请删除后至税局下载XML\\PDF\\OFD文件进行上传。");
            return result(type, display);
        }
        return PASS;
    }

    /**
     * Codes for user display texts, one per rule: SPECIAL for SE, NORMAL for CE, OTHER for CB, CT
     * and CD, and ALL_ELECTRIC for QC and QS.
     */
    @Getter
    public enum DisplayText {
        /* 全电发票, 电子专票, 电子普票, 其他电票 */
        SPECIAL("电子专票"),
        NORMAL("电子普票"),
        OTHER("其他电票"),
        ALL_ELECTRIC("全电发票"),
        ;

        private String code;

        DisplayText(String code) {
            this.code = code;
        }
    }

    public TicketElectronicCheck(ImageService imageService) {
        this.imageService = imageService;
    }
}
