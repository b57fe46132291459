/*
 * Declares general read queries. An account voucher can be looked up by business type, voucher
 * number and tax number, either directly or wrapped in Optional. Entities can be fetched by
 * EntityEnum and a condition map, as all matches or as one. Archive details can be fetched by type
 * and id, and an archive can be found from identifying fields together with a ReceiveResponse.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.entity.AccountVoucher;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface QueryFacade {

    AccountVoucher findAccountVoucherByVoucherNo(BusinessType receive, String voucherNo, String taxNo);

    Optional<AccountVoucher> findAccountVoucher(BusinessType receive, String voucherNo, String taxNo);

    List<Map<String, Object>> findAllEntities(EntityEnum entityEnum, Map<String, Object> condition);

    Map<String, Object> findOneEntity(EntityEnum entityEnum, Map<String, Object> condition);

    Map<String, Object> queryArchiveDetails(ArchivesTypeEnum type, long archiveId);

    Map<String, Object> getArchiveByPrimary(ArchivesTypeEnum type
            , Map<String, Object> identifyMap
            , ReceiveResponse receiveResponse);

}
