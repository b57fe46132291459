/*
 * Handles a bill-commit event by putting the event's tenant and user into the thread context,
 * optionally syncing matching business orders, and then running the audit comparison for each bill
 * code. The context is set before the try block, so every service call inside it runs with that
 * tenant and user. The finally block clears the context whether the work succeeds or fails. Any
 * exception is logged and rethrown wrapped in ElephantException.
 */
package com.calnelor.elephant.image.core.business.application.compare.bill.event;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.SyncBizOrderBean;
import com.calnelor.elephant.image.core.business.application.collect.compare.service.SyncCompareService;
import com.calnelor.elephant.image.core.business.application.compare.bill.service.CompareBillAuditService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.CompareScanConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderV2VO;
import com.calnelor.elephant.image.core.business.infrastructure.port.BizOrderService;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@AllArgsConstructor
public class CompareBillCommitEventListener {
    private final CompareBillAuditService compareBillAuditService;
    private final ContextService contextService;
    private final ConfigService configService;
    private final MultiOQSUtil multiOQSUtil;
    private final BizOrderService bizOrderService;
    private final SyncCompareService syncCompareService;

    @EventListener
    @Order(1)
    public void processBillCompare(CompareBillCommitEvent compareBillCommitEvent) {
        log.info("-----compareBillCommitEvent listener:{}", JSON.toJSONString(compareBillCommitEvent));
        if(ValidatorUtil.isEmpty(compareBillCommitEvent.getBillCodes())){
            return;
        }
        // The tenant code resolved here is used twice: it is stored in the context and passed to
        // the business-order batch query.
        String tenantCode = multiOQSUtil.getTenantCodeByTenantId(compareBillCommitEvent.getTenantId());
        contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(compareBillCommitEvent.getTenantId()));
        contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
        contextService.set(ContextKeys.LongKeys.ID, compareBillCommitEvent.getUserId());
        contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, compareBillCommitEvent.getUserName());
        try{
            // If the tenant has no compare-scan config, a default CompareScanConfig is used, and
            // its isBizOrder value decides whether the sync step runs.
            CompareScanConfig compareScanConfig = Optional.ofNullable(configService.selectDictObj(compareBillCommitEvent.getTenantId(),
                    DictEnum.COMPARE_SCAN_CONFIG.getCode(), CompareScanConfig.class)).orElse(new CompareScanConfig());

            if(compareScanConfig.isBizOrder()){
                List<BizOrderV2VO> bizOrders = bizOrderService.batchQuery(tenantCode, compareBillCommitEvent.getBillCodes());
                // Only business orders whose status equals "1" are synced, and each sync bean
                // carries BillDataStatus._3 along with the event's user.
                bizOrders.stream().filter(bizOrder->"1".equals(bizOrder.getStatus())).forEach(bizOrder->{

                    //同步业务数据
                    SyncBizOrderBean bean = SyncBizOrderBean.builder().tenantId(compareBillCommitEvent.getTenantId()).
                            bizOrder(bizOrder).
                            billDataStatus(BillDataStatus._3.getCode()).
                            userId(compareBillCommitEvent.getUserId()).
                            userName(compareBillCommitEvent.getUserName()).
                            userCode(compareBillCommitEvent.getUserCode()).
                            build();
                    syncCompareService.syncBizOrder(bean);

                });
            }

            // Bill codes are compared one after another, so an exception on one code skips all the
            // codes after it.
            for(String billCode : compareBillCommitEvent.getBillCodes()){
                compareBillAuditService.processBillCompare(compareBillCommitEvent.getTenantId(), compareBillCommitEvent.getUserId(),
                        compareBillCommitEvent.getUserName(), billCode);
            }
        }catch(Exception e){
            log.error("稽核单据提交比对异常",e);
            // Rethrowing means the failure reaches whoever published the event instead of being
            // swallowed after logging.
            throw new ElephantException(e);
        }finally {
            // Clearing here stops this tenant and user from carrying over into later work on the
            // same thread.
            contextService.clear();
        }
    }
}
