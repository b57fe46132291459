/*
 * Flags a bank bill that carries a cover image. It returns a message when the bill type code is
 * bankBill and the image id is positive; otherwise it returns an empty string, which includes the
 * case where the params hold no BaseBillEntity.
 */
package com.calnelor.elephant.wilmar.image.core.check.bill;

import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import org.springframework.stereotype.Component;

@Component
public class BillHasCoverCheck extends AbstractBillCheck {

    public static final String CHECK_CODE = "has_cover_check";

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Override
    public String check(CheckParams checkParams) {
        BaseBillEntity baseBillEntity = checkParams.getEntity(BaseBillEntity.class);
        if (baseBillEntity == null) return "";

        String checkMsg = "";

        if ("bankBill".equals(baseBillEntity.getBillTypeCode()) &&
                baseBillEntity.getImageId() > 0) {
            checkMsg = "银行类下不得存在封面，请核实;";
        }

        return checkMsg;
    }
}
