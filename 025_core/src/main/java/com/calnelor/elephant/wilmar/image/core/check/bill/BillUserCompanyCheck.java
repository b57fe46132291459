/*
 * Fails a bill when VerifyUtils.checkCurrentUserOrg rejects its tenant, purchaser tax number,
 * purchaser number and creating user id. The message says the scanned bill does not belong to this
 * account's company.
 */
package com.calnelor.elephant.wilmar.image.core.check.bill;

import com.calnelor.elephant.basecommon.check.CheckParams;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BillUserCompanyCheck extends AbstractBillCheck {

    @Override
    public String checkCode() {
        return CHECK_CODE;
    }

    @Autowired
    private VerifyUtils verifyUtils;

    /**
     * Static, so it can be declared after checkCode uses it.
     */
    public static final String CHECK_CODE = "user_company_check";

    @Override
    public String check(CheckParams checkParams) {
        // A params object with no bill entity counts as a pass.
        BaseBillEntity baseBillEntity = checkParams.getEntity(BaseBillEntity.class);
        if(baseBillEntity == null){
            return "";
        }
        if(!verifyUtils.checkCurrentUserOrg(baseBillEntity.getTenantId(),
                baseBillEntity.getPurchaserTaxNo(), baseBillEntity.getPurchaserNo(), baseBillEntity.getCreateUserId())){
            return "所扫单据非本账号所属公司单据，请核实;";
        }
        return "";
    }
}
