/*
 * Serves voucher lookups: eight of its methods pass their arguments straight to VoucherService and
 * return its result unchanged, while two query the entity store directly through
 * EntityServiceWrapper. The direct queries build or accept a ConditionQueryRequest, fetch the
 * matching records for one entity kind, and convert them into typed objects. Both collaborators
 * are injected through the constructor and held in final fields, so the class keeps no other
 * state.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class VoucherQueryFacadeImpl implements VoucherQueryFacade {

    private final VoucherService voucherService;
    private final EntityServiceWrapper entityServiceWrapper;

    @Override
    public List<ArchiveImageDto> listVoucherDetails(Long voucherId, String taskBatchNo) {
        return voucherService.listVoucherDetails(voucherId, taskBatchNo);
    }

    @Override
    public List<ArchiveImageDto> getVoucherDetails(List<Long> ids, String taskBatchNo) {
        return voucherService.getVoucherDetails(ids, taskBatchNo);
    }

    @Override
    public HashMap<Object, Object> queryVoucherAndBillDetail(String type, Long id) {
        return voucherService.queryVoucherAndBillDetail(type, id);
    }

    @Override
    public String getImgUrl(Long id, String numChar) {
        return voucherService.getImgUrl(id, numChar);
    }

    @Override
    public List<ArchiveImageDto> queryVoucherInfo(Long id, ArchivesTypeEnum type, String year, String numChar) {
        return voucherService.queryVoucherInfo(id, type, year, numChar);
    }

    @Override
    public List<ArchiveImageDto> getArchiveImageDtos(String year, List<Tuple2<Long, String>> tuples) {
        return voucherService.getArchiveImageDtos(year, tuples);
    }

    @Override
    public List<ArchiveImageDto> queryVoucherInfos(List<Long> ids, ArchivesTypeEnum type, String showAll, String year) {
        return voucherService.queryVoucherInfos(ids, type, showAll, year);
    }

    @Override
    public List<Map<String, Object>> listVoucherItem(Long voucherId) {
        return voucherService.listVoucherItem(voucherId);
    }

    @Override
    public List<Long> findVoucherIdByVolumeIds(List<Long> volumeIds) {
        // A null or empty list returns the immutable empty list without running a query, so
        // callers must not add to the result; it also avoids building an IN condition with no
        // values.
        if(CollectionUtils.isEmpty(volumeIds)){
            return Collections.EMPTY_LIST;
        }
        // Matches vouchers whose volume id is any of the given ids, e.g. volumeIds [3, 7] selects
        // vouchers filed in volume 3 or in volume 7.
        ConditionQueryRequest conditionQueryRequest =
                new RequestBuilder()
                        .field(EntityMeta.BaseVoucher.VOLUME_ID.code(),ConditionOp.in,volumeIds)
                        .build();
        // Each matching record is converted to a BaseVoucher and reduced to its id, in the order
        // the records come back; the volume ids are not returned, so the caller cannot tell which
        // volume each voucher id belongs to.
        return entityServiceWrapper.findAllByCondition(EntityEnum.BASE_VOUCHER, conditionQueryRequest, BaseVoucher::fromOQSMap)
                .stream().map(baseVoucher -> {
                    return baseVoucher.getId();
                }).collect(Collectors.toList());
    }

    @Override
    public List<AccountVoucherEntity> queryAccountVoucher(ConditionQueryRequest conditionQueryRequest) {
        // Unlike the volume lookup, the caller supplies the whole condition; the records come back
        // as maps and ToMapConverter turns them into AccountVoucherEntity objects.
        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER,
                conditionQueryRequest), AccountVoucherEntity.class);
    }

    /**
     * Constructor injection lets Spring supply both collaborators and keeps the fields final.
     */
    public VoucherQueryFacadeImpl(VoucherService voucherService,
                                  EntityServiceWrapper entityServiceWrapper) {
        this.voucherService = voucherService;
        this.entityServiceWrapper = entityServiceWrapper;
    }

}
