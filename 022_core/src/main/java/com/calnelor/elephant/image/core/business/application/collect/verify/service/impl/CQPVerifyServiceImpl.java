/*
 * Overrides setOrgInfo for the tenant dispatched as CQP, deciding which organisation id, code and
 * name go into updateMap for an invoice ticket. It looks up organisations by purchaser tax number,
 * loads the ticket's bill by bill code, and chooses between them. An expense bill's organisation
 * wins over the looked-up one. An account bill's organisation is used only when the first
 * looked-up entry is empty. A non-public image whose tax number matches the configured department
 * gets no update. A missing image, tax number or organisation list ends the method with updateMap
 * unchanged.
 */
package com.calnelor.elephant.image.core.business.application.collect.verify.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.UserDepartMentBean;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.facade.base.BaseFacade;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "CQP")
@Service
public class CQPVerifyServiceImpl extends VerifyResultServiceImpl {

    @Autowired
    private BaseFacade baseFacade;

    @Autowired
    private OrgUtils orgUtils;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private BaseBillService baseBillService;

    @Override
    public void setOrgInfo(JSONObject ticketData, Long tenantId, String ticketCode, Long imageId, JSONObject updateMap, String purchaserTaxNo) {
        //只处理 发票
        if (!"ticketInvoice".equals(ticketCode)) {
            return;
        }
        // The image record is read only for its public flag, but a missing image stops all
        // updates.
        Map<String, Object> image = baseFacade.findOne(EntityMeta.Image.code(), imageId);
        if (image == null) {
            return;
        }

        if (ValidatorUtil.isEmpty(purchaserTaxNo)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("tenantId", String.valueOf(tenantId));
        params.put("taxNum", purchaserTaxNo);
        // Organisations are matched by tenant id and tax number, and only the first returned entry
        // is considered.
        JSONArray orgs = orgUtils.getOrgs(tenantId, params);
        if (ValidatorUtil.isEmpty(orgs)) {
            return;
        }
        JSONObject org = orgs.getJSONObject(0);
        String billCode = ticketData.getString(EntityMeta.Ticket.BILL_CODE.code());
        BaseBillEntity baseBill = null;
        if (ValidatorUtil.isNotEmpty(billCode)) {
            // Bill lookup is skipped when the ticket has no bill code, leaving baseBill null so
            // neither bill branch below applies.
            baseBill =  baseBillService.selectBaseBillByCode(tenantId,
                    ticketData.getString(EntityMeta.Ticket.BILL_CODE.code()));
        }
        // This is reached when the list is non-empty but its first entry is empty. Only an account
        // bill supplies the organisation here; any other bill, or none, writes nothing.
        if (ValidatorUtil.isEmpty(org)) {
            //如果找不到组织，就按归属单机来
            if (null != baseBill && EntityMeta.AccountBill.code().equals(baseBill.getBillTypeCode())) {
                updateMap.put(EntityMeta.Ticket.ORG_ID.code(), baseBill.getOrgId());
                updateMap.put(EntityMeta.Ticket.ORG_CODE.code(), baseBill.getOrgCode());
                updateMap.put(EntityMeta.Ticket.ORG_NAME.code(), baseBill.getOrgName());
            }
            return;
        }
        //非公共影像且购方税号与配置中的税号一致时，不更新组织归属
        if (StringUtils.equals(
                MapUtils.getString(image,
                        EntityMeta.Image.IS_PUBLIC.code()), YesNo._0.getCode())) {
            String items = configDictionaryService.select(tenantId, "user_department");
            if (ValidatorUtil.isNotEmpty(items)) {
                List<UserDepartMentBean> userDepartMentBeans = JSONObject.parseArray(items, UserDepartMentBean.class);
                if (ValidatorUtil.isNotEmpty(userDepartMentBeans)) {
                    if (purchaserTaxNo.equals(userDepartMentBeans.get(0).getPurchaserTaxNo())) {
                        return;
                    }
                }
            }
        }

        //报账单优先级高于归属共单机
        if (null != baseBill && EntityMeta.ExpensesBill.code().equals(baseBill.getBillTypeCode())) {
            updateMap.put(EntityMeta.Ticket.ORG_ID.code(), baseBill.getOrgId());
            updateMap.put(EntityMeta.Ticket.ORG_CODE.code(), baseBill.getOrgCode());
            updateMap.put(EntityMeta.Ticket.ORG_NAME.code(), baseBill.getOrgName());
        } else {
            updateMap.put(EntityMeta.Ticket.ORG_ID.code(), org.getLongValue("orgId"));
            updateMap.put(EntityMeta.Ticket.ORG_CODE.code(), org.getString("orgCode"));
            updateMap.put(EntityMeta.Ticket.ORG_NAME.code(), org.getString("orgName"));
        }

    }
}
