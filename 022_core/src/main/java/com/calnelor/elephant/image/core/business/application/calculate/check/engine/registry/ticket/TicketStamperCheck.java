/*
 * Flags a ticket whose IS_STAMPER field equals the YesNo._0 code, but only when the ticket is
 * backed by an image and its invoice type is in the user's configured list. The check needs both
 * the ticket entity and a JSONObject stored in CheckParams under the IMAGE key. If either is
 * absent, or the image's file type is OFD, it returns the inherited PASS before any settings are
 * read. The allowed invoice types come from a TicketStamperSettings object taken from the user
 * config for CHECK_CODE.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings.TicketStamperSettings;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TicketStamperCheck extends TicketCheck {

    public static final String CHECK_CODE = "stamper_check";

    /**
     * Key under which the image JSON is looked up in CheckParams, kept separate from the ticket
     * entity.
     */
    public static final String IMAGE = "image";

    public enum DisplayText {
        NO_STAMPER("专用章");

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

        CheckConfigDTO userConfig = checkContext.getUserConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());
        CheckConfigDTO systemConfig = checkContext.getSystemConfigMap().getOrDefault(CHECK_CODE, new CheckConfigDTO());

        String type = checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

        JSONObject ticket = (JSONObject) checkParams.getEntity();
        if (ticket == null) {
            return PASS;
        }

        JSONObject image = (JSONObject) checkParams.get(IMAGE);
        if (image == null) {
            return PASS;
        }

        String fileType = image.getString(EntityMeta.Image.FILE_TYPE.code());
        // equalsIgnoreCase lets both "ofd" and "OFD" skip the check, while a null file type does
        // not match and the check continues.
        if(FileTypeEnum.OFD.getCode().equalsIgnoreCase(fileType)) {
            return PASS;
        }

        // The invoice types list is used directly on the next check, so the settings must resolve
        // to an object whose list is set; TicketStamperSettings defaults that list to five codes.
        TicketStamperSettings settings = userConfig.getSettings(TicketStamperSettings.class);

        String invoiceType = ticket.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if (!settings.getInvoiceTypes().contains(invoiceType)) {
            return PASS;
        }

        String isStamper = ticket.getString(EntityMeta.Ticket.IS_STAMPER.code());
        if (YesNo._0.getCode().equals(isStamper)) {

            String display = CheckDisplay.display(userConfig.getDisplayTexts(), DisplayText.NO_STAMPER.getCode(), checkParams, "发票专用章不存在，请核实");

            return result(type, display);
        }

        return PASS;
    }
}
