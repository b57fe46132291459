/*
 * Looks up voucher item records in the entity store by their parent voucher. It builds an equality
 * condition query and hands it to the shared entity service wrapper, which returns each matching
 * record as a raw map of field codes to values.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.eq;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class VoucherItemRepository {

    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * The voucher id is matched against the item's voucher id field, so the result lists every
     * item of that voucher; this query carries only that one condition.
     */
    public List<Map<String, Object>> findVoucherItemById(Long voucherId, Long tenantId) {
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.VoucherItem.VOUCHER_ID.code(), eq, voucherId)
                .build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOUCHER_ITEM, request);
    }


    /**
     * The wrapper is supplied through constructor injection and reused for every query.
     */
    public VoucherItemRepository(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
