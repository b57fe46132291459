/*
 * Reads base voucher records from the entity store through the shared entity service wrapper. Each
 * method builds a condition query of equality matches and turns the returned maps into BaseVoucher
 * objects with fromOQSMap. The lookups cover a single voucher by business type, tenant code and
 * voucher number, a single voucher by id, a list filtered by tenant, accounting period and status,
 * and a list built from any field values the caller supplies.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import static com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp.eq;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class VoucherRepository {

    private static final Logger log = LoggerFactory.getLogger(VoucherRepository.class);

    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * The business type is matched by its code rather than by the enum itself. The single record
     * returned by the wrapper is passed straight to fromOQSMap.
     */
    public BaseVoucher findVoucherByVoucherNo(BusinessType businessType, String tenantCode, String voucherNo) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("business_type", eq, businessType.getCode())
                .field("tenant_code", eq, tenantCode)
                .field("voucher_no", eq, voucherNo)
                .build();
        return BaseVoucher.fromOQSMap(entityServiceWrapper.findOneByCondition(EntityEnum.BASE_VOUCHER, conditionQueryRequest));
    }

    public BaseVoucher findVoucherById(Long id) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("id", eq, id)
                .build();
        return BaseVoucher.fromOQSMap(entityServiceWrapper.findOneByCondition(EntityEnum.BASE_VOUCHER, conditionQueryRequest));
    }

    /**
     * The accounting period is converted with DateUtil.asTimeMils before matching, so only
     * vouchers whose stored period equals that converted value are returned. Business type and
     * status are matched by their codes, and each returned map is converted with fromOQSMap.
     */
    public List<BaseVoucher> findVouchers(BusinessType businessType, long tenantId, LocalDateTime accountingPeriod, VolumeStatus volumeStatus) {
        ConditionQueryRequest conditionQueryRequest = new RequestBuilder()
                .field("business_type", eq, businessType.getCode())
                .field(EntityMeta.BaseVoucher.TENANT_ID.code(), eq, tenantId)
                .field("accounting_period", eq, DateUtil.asTimeMils(accountingPeriod))
                .field(EntityMeta.BaseVoucher.STATUS.code(), eq, volumeStatus.getCode())
                .build();
        return entityServiceWrapper.findAllByCondition(EntityEnum.BASE_VOUCHER, conditionQueryRequest)
                .stream().map(map -> BaseVoucher.fromOQSMap(map)).collect(Collectors.toList());
    }

    /**
     * Each map entry becomes one equality condition on the field named by its key. An empty map
     * adds no condition at all. The wrapper's overload that takes a converter applies fromOQSMap
     * to each result.
     */
    public List<BaseVoucher> findBaseVouchers(Map<String, Object> properties) {
        RequestParser voucherRequestParser = RequestParser.parse(new ConditionQueryRequest());
        properties.forEach((key, value) -> voucherRequestParser.field(key, eq, value));
        return entityServiceWrapper.findAllByCondition(EntityEnum.BASE_VOUCHER, voucherRequestParser.getRequest(), BaseVoucher::fromOQSMap);
    }

    /**
     * The wrapper is supplied through constructor injection and shared by all lookups.
     */
    public VoucherRepository(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
