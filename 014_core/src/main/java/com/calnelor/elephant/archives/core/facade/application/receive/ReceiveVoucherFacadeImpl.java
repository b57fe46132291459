/*
 * Receives a batch of accounting vouchers and passes them to ReceiveService.dealReceive with the
 * ACCOUNT_VOUCHER type. Each voucher entity is first filled with derived situation fields and
 * system sorting and submit stamps. It is then flattened to a map that CommonService enriches with
 * user-center and account data. Vouchers of one business type also get a fixed status and archive
 * type fields read from ConfigArchivesTypeRepository. Each voucher becomes a triple of its map,
 * its item rows under VOUCHER_ITEM and its files, and any exception while building or passing the
 * batch turns into one failed response.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.google.common.collect.Lists;
import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.TenantService;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigArchivesTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.CommonService;
import com.calnelor.elephant.archives.core.business.management.context.service.ReceiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.RelationAppService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.SituationConverter;
import com.calnelor.elephant.archives.core.facade.dto.VoucherDto;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.MaterialStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.ConfigArchivesType;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.Tuple3;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static com.calnelor.elephant.archives.core.business.util.ToMapConverter.entity2map;

@Service
@RequiredArgsConstructor
public class ReceiveVoucherFacadeImpl implements ReceiveVoucherFacade {
    private static final Logger log = LoggerFactory.getLogger(ReceiveVoucherFacadeImpl.class);

    private final AccountVoucherRepository accountVoucherRepository;

    private final TenantService tenantService;

    private final CompanyService companyService;

    private final CommonService commonService;
    private final OrgService orgService;
    private final RelationAppService relationAppService;

    private final ConfigArchivesTypeRepository configArchivesTypeRepository;

    private final ReceiveService receiveService;

    private final ContextService contextService;

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveVouchers(List<VoucherDto> voucherDtos) {
        try {
            // All tuples are built before dealReceive is called, so an exception for any voucher
            // means dealReceive is never reached.
            List<Tuple3<Map<String, Object>, Tuple2<EntityEnum, List<Map<String, Object>>>, List<ArchiveFileEntity>>> tuples = Lists.newArrayList();
            voucherDtos.forEach(voucherData -> {
                AccountVoucherEntity accountVoucher = voucherData.getAccountVoucher();
                // Sensitive and borrow situations follow the same rule: a blank code leaves the
                // situation as it is, "-99999" is copied through unchanged, and any other code is
                // converted through its dictionary.
                if (StringUtils.isNotBlank(accountVoucher.getSensitiveFlag())) {
                    if("-99999".equals(accountVoucher.getSensitiveFlag())){
                        accountVoucher.setSensitiveSituation("-99999");
                    }else {
                        accountVoucher.setSensitiveSituation(SituationConverter.toHasOrNot(UniteYesNo.fromCode(accountVoucher.getSensitiveFlag())));
                    }
                }
                if (StringUtils.isNotBlank(accountVoucher.getBorrowStatus())) {
                    if("-99999".equals(accountVoucher.getBorrowStatus())){
                        accountVoucher.setBorrowSituation("-99999");
                    }else {
                        accountVoucher.setBorrowSituation(SituationConverter.toSituation(BorrowStatus.fromCode(accountVoucher.getBorrowStatus())));
                    }
                }
                // Material status is derived from the custody form type before the material
                // situation is computed from it; reversing the two lines would read the voucher's
                // previous material status.
                accountVoucher.setMaterialStatus(SituationConverter.toMaterialStatus(CustodyFormType.fromCode(accountVoucher.getCustodyFormType())));
                accountVoucher.setMaterialSituation(SituationConverter.toSituation(MaterialStatus.fromCode(accountVoucher.getMaterialStatus())));
                // Sorting and submit times come from separate now calls, so the two stamps can
                // differ slightly. Both user names are set to the fixed system name.
                accountVoucher.setSortingTime(DateUtil.nowLocalDateTime());
                accountVoucher.setSortingUserName("系统");
                accountVoucher.setSubmitTime(DateUtil.nowLocalDateTime());
                accountVoucher.setSubmitUserName("系统");

                Map<String, Object> payload = entity2map(accountVoucher);
                // Tenant and org codes are written into the payload under these keys directly from
                // the entity, after the entity conversion.
                payload.put("tenant_code", accountVoucher.getTenantCode());
                payload.put("org_code", accountVoucher.getOrgCode());
                // The tenant_id read for the archive type lookup below is taken from the payload
                // as it stands after this call.
                commonService.assemblyUserCenterInfo(payload);
                // The business type must not be null, because equals is called on it; a null
                // throws and fails the whole batch through the catch below. Only the business type
                // matched here gets the status override and the archive type lookup.
                if(accountVoucher.getBusinessType().equals(BusinessType._3.getCode())){
                    payload.put(EntityMeta.BaseVoucher.STATUS.code(), VolumeStatus._4.getCode());
                    Optional<ConfigArchivesType> configArchivesType = configArchivesTypeRepository.findArchivesTypeByTypeNo(CommonTools.getLong(payload.get("tenant_id")),accountVoucher.getBusinessType(),accountVoucher.getCustodyFormType(),ArchivesType._1.getCode());
                    // When no archive type config matches the tenant, business type, custody form
                    // type and archives type, the three archive type keys are left out of the
                    // payload.
                    if(configArchivesType.isPresent()){
                        payload.put(EntityMeta.BaseVoucher.ARCHIVE_TYPE_NO.code(),configArchivesType.get().getTypeNo());
                        payload.put(EntityMeta.BaseVoucher.ARCHIVE_TYPE_ID.code(),configArchivesType.get().getId());
                        payload.put(EntityMeta.BaseVoucher.ARCHIVE_TYPE_NAME.code(),configArchivesType.get().getTypeName());
                    }
                }
                // Null items stay null instead of being converted.
                List<Map<String, Object>> itemMap = voucherData.getItems() == null ? null : entity2map(voucherData.getItems());
                // Account data is assembled as the VOUCHER archives type once the rest of the
                // payload is complete.
                commonService.assemblyAccountData(ArchivesTypeEnum.VOUCHER, payload);
                tuples.add(Tuple.of(
                        payload,
                        Tuple.of(EntityEnum.VOUCHER_ITEM, itemMap),
                        voucherData.getFiles()
                ));
            });
            return CommonResponse.ok("接收成功", receiveService.dealReceive(tuples, EntityEnum.ACCOUNT_VOUCHER));
        } catch (Exception e) {
            log.error("接收凭证整体失败！", e);
            return CommonResponse.failed("接收失败！" + e.getMessage());
        }
    }
}
