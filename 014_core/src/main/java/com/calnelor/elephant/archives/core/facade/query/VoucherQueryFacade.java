/*
 * Read contract for vouchers. It covers image details for one or many voucher ids, voucher and
 * bill detail by department and account list, and an image URL looked up by title. It also
 * includes voucher info searches for one or several tenants, voucher items, voucher ids for given
 * volume ids, and account voucher entities found by a condition query.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface VoucherQueryFacade {

    List<ArchiveImageDto> listVoucherDetails(Long entity, String queryType);

    /**
     * The list form of listVoucherDetails, taking several ids with the same query type.
     */
    List<ArchiveImageDto> getVoucherDetails(List<Long> entity, String queryType);

    HashMap<Object, Object> queryVoucherAndBillDetail(String departId, Long accountListId);

    String getImgUrl(Long tenantCode, String title);

    List<ArchiveImageDto> queryVoucherInfo(Long tenantCode, ArchivesTypeEnum volumeNo, String volumeName, String keyType);

    List<ArchiveImageDto> getArchiveImageDtos(String voucherNo,List<Tuple2<Long, String>> tenantIds);

    List<ArchiveImageDto> queryVoucherInfos(List<Long> tenantCode, ArchivesTypeEnum volumeNo, String volumeName, String keyType);

    List<Map<String, Object>> listVoucherItem(Long ids);

    List<Long> findVoucherIdByVolumeIds(List<Long> ids);

    /**
     * Takes a caller-built ConditionQueryRequest, so the caller decides the filter conditions.
     */
    List<AccountVoucherEntity> queryAccountVoucher(ConditionQueryRequest conditionQueryRequest);

}
