/*
 * Exposes dictionary-based configuration to the facade layer, mostly by passing calls straight to
 * DictionaryService. The status checks fix which dictionary code is used, and the resource-list
 * methods first convert the entity into the engine's BaseBill model. setBillQueryCond is the one
 * method with its own logic: it turns configured conditions into filters and sorts on a
 * RequestParser. Apart from the service, the class holds no state.
 */
package com.calnelor.elephant.image.core.facade.application.config.dictionary;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.GroupCondition;
import com.calnelor.elephant.image.core.business.application.config.common.domain.TicketCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.util.RequestParser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BaseBill;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
@RequiredArgsConstructor
public class DictionaryFacadeImpl implements DictionaryFacade {

    private final DictionaryService dictionaryService;

    @Override
    public BillCommitConfig getBillCommitConfig(Long tenantId) {
        return dictionaryService.getBillCommitConfig(tenantId);
    }

    @Override
    public Map<Long, TicketCommitConfig> getTicketCommitConfigMap() {
        return dictionaryService.getTicketCommitConfigMap();
    }

    @Override
    public boolean isOpenOrgQuery(String pageCode, Long tenantId, String tenantCode) {
        return dictionaryService.isOpenOrgQuery(pageCode, tenantId, tenantCode);
    }

    @Override
    public boolean isOpenAreaQuery(String pageCode, Long tenantId, String tenantCode) {
        return dictionaryService.isOpenAreaQuery(pageCode, tenantId, tenantCode);
    }

    @Override
    public void setBillQueryCond(Map<String, List<String>> filedMap, RequestParser requestParser,
                                 Long tenantId, String pageCode) {
        // A null or empty map adds nothing to the parser.
        if(ValidatorUtil.isEmpty(filedMap)){
            return;
        }
        // Only the map's keys are used, and their values are ignored; each key must have at least
        // one value in the request, and only the first value selects the configuration.
        filedMap.entrySet().stream().forEach(field -> {
            List<String> status = requestParser.value(field.getKey());
            // For key "status" with request value "1", this fetches the conditions configured for
            // this tenant and page under "status" and "1".
            List<GroupCondition> conditionList = dictionaryService.getBillConditionConfig(tenantId, pageCode,
                    field.getKey(), status.get(0));
            if(ValidatorUtil.isEmpty(conditionList)){
                // Returning here skips only the current key; the remaining keys are still
                // processed.
                return;
            }
            conditionList.forEach(item -> {
                // A "field" item becomes a filter, and its operator text must match a ConditionOp
                // constant name exactly or valueOf throws; a "sort" item becomes a sort, and any
                // other type is ignored.
                if("field".equals(item.getType())){
                    requestParser.field(item.getField(),
                            ConditionOp.valueOf(item.getConditionOp()), item.getValue());
                }else if("sort".equals(item.getType())){
                    requestParser.sort(item.getField(), item.getOrderBy());
                }
            });

        });

    }

    @Override
    public boolean checkUpdateBill(Long tenantId, Integer extStatus, Integer billDataStatus) {
        // Bill and ticket checks share checkBillStatus and differ only in the dictionary code
        // passed.
        return dictionaryService.checkBillStatus(tenantId, extStatus, billDataStatus,
                DictEnum.BILL_STATUS_UPDATE_CONFIG.getCode());
    }

    @Override
    public boolean checkUpdateCompareBill(Long tenantId, Integer extStatus, Integer auditStatus) {
        // Compare bills are checked on audit status rather than data status, but under the same
        // bill update dictionary code.
        return dictionaryService.checkCompareBillAuditStatus(tenantId, extStatus, auditStatus,
                DictEnum.BILL_STATUS_UPDATE_CONFIG.getCode());
    }

    @Override
    public boolean checkUpdateTicket(Long tenantId, Integer extStatus, Integer billDataStatus) {
        return dictionaryService.checkBillStatus(tenantId, extStatus, billDataStatus,
                DictEnum.TICKET_STATUS_UPDATE_CONFIG.getCode());
    }

    @Override
    public List<String> getBillDetailResourceList(Long tenantId, String pageCode, String scene, BaseBillEntity billEntity) {
        // The detail and list lookups differ only in the dictionary code, so one scene can have
        // separate resource lists.
        return dictionaryService.getBillResourceList(tenantId, pageCode, scene, toBaseBill(billEntity),
                DictEnum.BILL_DETAIL_RESOURCE_CONFIG.getCode());
    }

    @Override
    public List<String> getBillListResourceList(Long tenantId, String pageCode, String scene, BaseBillEntity billEntity) {
        return dictionaryService.getBillResourceList(tenantId, pageCode, scene, toBaseBill(billEntity),
                DictEnum.BILL_LIST_RESOURCE_CONFIG.getCode());
    }

    @Override
    public <T> Map<Long, T> getAllTenantConfigMap(String dictCode, Class<T> tClass) {
        return dictionaryService.getAllTenantConfigMap(dictCode, tClass);
    }


    /** The dictionary service reads the bill's statuses as text, as the engine model holds them. */
    private static BaseBill toBaseBill(BaseBillEntity billEntity) {
        // The copy goes through JSON, so fields are matched by their serialized names, and
        // properties that BaseBill lacks are dropped.
        return JSON.parseObject(JSON.toJSONString(billEntity), BaseBill.class);
    }
}
