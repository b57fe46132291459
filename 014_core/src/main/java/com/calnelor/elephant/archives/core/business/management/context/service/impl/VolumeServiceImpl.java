/*
 * Manages volumes, which group the accounting vouchers of one company and period. Volumes are
 * created by hand or in numbered batches, split back into loose vouchers, and moved into, between
 * and out of warehouse locations or over to an outsourcer. Creation runs through volume(), which
 * builds a Volume from a voucher list, inserts it, and then points each voucher at the new id with
 * VolumeStatus._2; unfoldVolume undoes this. Storage changes go through storageVolume and
 * updateVolumeSelective, then recompute location usage and publish a DirectoryReceivedEvent. The
 * continuity checks share isBreak, which reads tenant config through UserInfoHolder, so a
 * logged-in request context is needed.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.OutsourcersEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.location.context.repository.LocationRepository;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.management.context.event.DirectoryReceivedEvent;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.OutsourcersRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.SystemConfigRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.LongUtils;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.SituationConverter;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.EasyValidator;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorGroupEnum;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.ConfirmResponse;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeBatchRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeRequest;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageCommand;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;
import com.calnelor.elephant.archives.core.facade.query.SystemFacade;
import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.CustodyType;
import com.calnelor.elephantarchives.dict.ExceptionFlag;
import com.calnelor.elephantarchives.dict.OutboundType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.dict.Use;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.entity.VolumePartitionRecord;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.control.Either;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Spring bean built through the single constructor below; it also supplies the archive type and
 * business filter hooks that AbstractArchiveService asks for.
 */
@Service
public class VolumeServiceImpl extends AbstractArchiveService implements VolumeService {

    private static final Logger log = LoggerFactory.getLogger(VolumeServiceImpl.class);

    /**
     * Result that volume() returns for one volume created. batchVolume sums these results and
     * compares the sum with the number of requested volumes.
     */
    private static final int SUCCESS = 1;

    /**
     * Prefix of the validation message in singleVolume. Comparing the builder to this prefix shows
     * whether any error text was appended after it.
     */
    private static final String COMMON_ERR_MESSAGE = "所选凭证";

    private final LocationRepository locationRepository;

    private final VolumeRepository volumeRepository;

    private final AccountVoucherRepository accountVoucherRepository;

    private final VoucherService voucherService;

    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * Every validator Spring finds for VolumeStorageDto, run as a group by EasyValidator before
     * volumes are stored or restored.
     */
    private final List<Validator<VolumeStorageDto, ? extends ValidatorResult>> storageValidator;

    private final SystemConfigRepository systemConfigRepository;

    private final Converter converter;

    private final OutsourcersRepository outsourcersRepository;

    private final RedisService redisService;

    private final OrgService orgService;

    private final ApplicationEventPublisher applicationEventPublisher;

    private final SystemFacade systemFacade;


    @Override
    public List<ArchiveImageDto> listDetailImages(ArchiveImageRequest imageRequest) {
        // The request id is converted with CommonTools.getLong before use. A missing volume or a
        // volume with no vouchers in the requested archive status both give an empty list rather
        // than an error.
        Long id = CommonTools.getLong(imageRequest.getId());
        Map<String, Object> volume = this.getVolume(id);
        if (MapUtils.isEmpty(volume)) {
            return Collections.emptyList();
        }
        List<AccountVoucher> vouchers = accountVoucherRepository.listByVolumeIdStatus(id,
            imageRequest.getArchiveStatus());
        if (CollectionUtils.isEmpty(vouchers)) {
            return Collections.emptyList();
        }
        List<Long> ids = vouchers.stream().map(AccountVoucher::getId).collect(Collectors.toList());
        return voucherService.getVoucherDetails(ids, imageRequest.getArchiveStatus());
    }

    /**
     * 分册数量查看.
     */
    @Override
    public Integer countVolume(List<Long> volumeIds) {
        // Counts VOLUME entities whose id is in the given list. It does not filter by status, so
        // the result is the number of those ids that exist.
        RequestBuilder builder = new RequestBuilder()
            .field("id", ConditionOp.in, volumeIds);
        return entityServiceWrapper.countByEntityEnum(EntityEnum.VOLUME, builder.build());
    }

    /**
     * 库位已上架的分册数量.
     */
    @Override
    public Integer countVolume(Long locationId) {
        // Only volumes with VolumeStorageStatus._2 are counted here. updateLoacationUse depends on
        // that: a location whose count drops to zero is marked unused again.
        RequestBuilder builder = new RequestBuilder()
            // 库位
            .field(EntityMeta.Volume.LOCATION_ID.code(), ConditionOp.eq, locationId)
            // 已上架
            .field(EntityMeta.Volume.STATUS.code(), ConditionOp.eq, VolumeStorageStatus._2.getCode());

        return entityServiceWrapper.countByEntityEnum(EntityEnum.VOLUME, builder.build());
    }

    /**
     * 获取分册信息.
     */
    @Override
    public Map<String, Object> getVolume(Long volumeId) {
        // Equality lookup on id that returns a single raw entity map. listDetailImages treats an
        // empty map as "volume not found".
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, volumeId);
        return entityServiceWrapper.findOneByCondition(EntityEnum.VOLUME, builder.build());
    }

    @Override
    public List<Map<String, Object>> listVolume(Collection<Long> volumeIds) {
        // An empty or null id collection returns at once, so no query with an empty IN list is
        // sent.
        if (CollectionUtils.isEmpty(volumeIds)) {
            return Collections.emptyList();
        }
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, volumeIds);
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, builder.build());
    }

    @Override
    public List<Volume> listVolumes(Collection<Long> volumeIds) {
        // Same query as listVolume, but each raw map is converted to a Volume through
        // Volume::fromOQSMap.
        if (CollectionUtils.isEmpty(volumeIds)) {
            return Collections.emptyList();
        }
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, volumeIds);
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, builder.build(), Volume::fromOQSMap);
    }


    @Override
    public List<Map<String, Object>> listVolumeByNos(Collection<String> volumeNos) {
        // Unlike listVolume, there is no empty-collection guard here, so an empty collection goes
        // straight into the IN condition.
        RequestBuilder builder = new RequestBuilder().field("volume_no", ConditionOp.in, volumeNos);
        return entityServiceWrapper.findAllByCondition(EntityEnum.VOLUME, builder.build());
    }

    /**
     * 手动分册.
     */
    @Override
    @OqsTransactional
    public String singleVolume(VolumeRequest volumeRequest) {
        // volume() takes the minimum and maximum voucher numbers and the start and end record
        // times from the first and last elements, so it relies on the order this repository call
        // returns.
        List<AccountVoucher> accountVoucherInfo = accountVoucherRepository
            .listByVoucherIdsSortByVoucherno(volumeRequest.getIds());
        StringBuilder errMessage = new StringBuilder();
        errMessage.append(COMMON_ERR_MESSAGE);
        // Collects the numbers of vouchers already in a volume (VolumeStatus._2). Any such voucher
        // aborts the whole request, and the message lists their numbers as a JSON array.
        Set<Long> voucherNos =
            accountVoucherInfo.stream().filter(m -> VolumeStatus._2.getCode().equals(m.getStatus())).map(m ->
                CommonTools
                    .getLong(m.getVoucherNo())).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(voucherNos)) {
            errMessage.append(JSON.toJSONString(voucherNos)).append("凭证已分册，不允许重复分册！");
        }
        if (!COMMON_ERR_MESSAGE.equals(errMessage.toString())) {
            ValidateUtils.throwMessage(errMessage.toString());
        }
        // 公司名称
        if (CollectionUtils.isNotEmpty(accountVoucherInfo)) {
            // Every voucher must carry the same company name as the first one. The check uses
            // name.equals, so the first voucher's company name is expected to be non-null.
            String name = accountVoucherInfo.get(0).getCompanyName();
            if (accountVoucherInfo.stream().anyMatch(t -> !name.equals(t.getCompanyName()))) {
                errMessage.append("【不在同一公司】");
            }
        }
        if (!COMMON_ERR_MESSAGE.equals(errMessage.toString())) {
            ValidateUtils.throwMessage(errMessage.toString());
        }
        // volume() either returns SUCCESS or throws, so the "分册失败" branch is reached only if that
        // contract changes.
        return volume(volumeRequest.getVolumeOrder(), accountVoucherInfo).intValue()
            == SUCCESS ? "" : "分册失败";
    }

    @OqsTransactional
    private Integer volume(Long volumeOrder, List<AccountVoucher> accountVoucherInfos) {
        // The current user supplies the tenant for the config lookup and the duplicate check, and
        // is recorded as the volume's creator.
        IAuthorizedUser user = UserInfoHolder.get();
        SystemConfig systemConfig = systemFacade.findOneSysConfig(user.getTenantId());
        AccountVoucher accountVoucher = accountVoucherInfos.get(0);
        // 册次号校验
        if (UniteYesNo._1.getCode().equals(systemConfig.getCheckVolumeNoFlag())) {
            ValidateUtils.checkArgument(null == volumeOrder, "请填写册次号");
            Integer count = volumeRepository.countByVolumeOderAndPeriod(volumeOrder,
                    accountVoucher.getAccountingPeriod(), user.getTenantId(), accountVoucher.getCompanyId());
            ValidateUtils.checkArgument(count != 0, "此册次号已经存在，请更换册此号!");
        }
        Volume volume = new Volume();
        String voucherNoMin = accountVoucherInfos.get(0).getVoucherNo();
        String voucherNoMax = accountVoucherInfos.get(accountVoucherInfos.size() - 1).getVoucherNo();
        String companyCode = accountVoucherInfos.get(0).getCompanyCode();
        Long companyId = accountVoucherInfos.get(0).getCompanyId();
        Long orgId = accountVoucherInfos.get(0).getOrgId();
        String businessType = accountVoucherInfos.get(0).getBusinessType();
        // The org code comes from the company rather than the voucher. If no org is found, a
        // BusinessException stops creation before anything is inserted.
        String orgCode = orgService.getOrgByCompanyId(companyId)
                .map(Org::getOrgCode)
                .orElseThrow(() -> new BusinessException(String.format("根据公司id:%s 未查询到组织", companyId)));
        String companyName = accountVoucherInfos.get(0).getCompanyName();
        LocalDateTime recordTime = accountVoucherInfos.get(0).getRecordTime();
        // The start and end dates are set only when the first voucher has a record time. The end
        // date is taken from the last voucher even if that value is null.
        if (recordTime != null) {
            LocalDateTime startDateTime = recordTime;
            LocalDateTime endDateTime = accountVoucherInfos.get(accountVoucherInfos.size() - 1).getRecordTime();
            volume.setStartDate(startDateTime);
            volume.setEndDate(endDateTime);
        }
        volume.setVolumeOrder(volumeOrder);
        volume.setVoucherMaxNo(voucherNoMax);
        volume.setVoucherMinNo(voucherNoMin);
        // Each situation field reduces the distinct voucher values to one code through
        // SituationConverter. For example, vouchers whose material situations collapse to a single
        // value give a set of size one.
        Set<String> materialSituations =
            accountVoucherInfos.stream().map(BaseVoucher::getMaterialSituation).collect(Collectors.toSet());
        volume.setMaterialSituation(SituationConverter.toMaterialSituation(materialSituations).getCode());
        volume.setSensitiveSituation(SituationConverter.toSensitiveSituation(
            accountVoucherInfos.stream().map(BaseVoucher::getSensitiveSituation).collect(
                Collectors.toSet())).getCode());
        volume.setBorrowSituation(SituationConverter.toBorrowSituation(accountVoucherInfos.stream().map(
            BaseVoucher::getBorrowSituation).collect(Collectors.toSet())).getCode());
        volume.setVolumeUsername(user.getUserName());
        volume.setAccountingPeriod(accountVoucher.getAccountingPeriod());
        volume.setBusinessType(businessType);
        volume.setCompanyCode(companyCode);
        volume.setCompanyName(companyName);
        volume.setCompanyId(companyId);
        volume.setOrgId(orgId);
        volume.setOrgCode(orgCode);
        // A new volume starts as VolumeStorageStatus._1, the not-yet-stored state, which is the
        // only state unfoldVolume will split.
        volume.setStatus(VolumeStorageStatus._1.getCode());
        volume.setVolumeTime(DateUtil.asLocalDateTime(new Date()));
        // The volume is inserted first because its generated id must be written onto each voucher
        // in the update that follows.
        Long volumeId = volumeRepository.insertVolume(volume);
        List<Long> ids = accountVoucherInfos.stream().map(AccountVoucher::getId).collect(Collectors.toList());
        AccountVoucher voucherMap = new AccountVoucher();
        voucherMap.setStatus(VolumeStatus._2.getCode());
        voucherMap.setVolumeId(volumeId);
        Integer successCount = accountVoucherRepository.updateVoucherByIds(ids, voucherMap);
        // All vouchers must be updated. For example, if 10 ids are sent and only 9 rows change,
        // the exception is thrown so the surrounding transactional call does not finish with a
        // partly linked volume.
        if (successCount == ids.size()) {
            return SUCCESS;
        }
        throw new UltramanException("分册异常");
    }


    private void volumeException(Long volumeOder, List<Map<String, Object>> accountVoucherInfos, Volume volume,
        List<Map<String, Object>> accountingVolumes) {
        // Reads each map's "id" through String.valueOf and Long.parseLong, so a missing id becomes
        // "null" and throws NumberFormatException.
        List<Long> volumeIds = accountVoucherInfos.stream().map(t -> Long.parseLong(String.valueOf(t.get("id"))))
            .collect(Collectors.toList());
        Long volumeVoucherNoBreak = isVolumeVoucherNoBreak(volumeIds, accountingVolumes);
        Long volumeOrderBreak = isVolumeOrderBreak(volumeOder, accountingVolumes);
        boolean notVoucherNoBreak = volumeVoucherNoBreak == null;
        boolean noOrderBreak = volumeOrderBreak == null;
        // ExceptionFlag._0 is set only when both a voucher-number break and a volume-order break
        // were found; otherwise ExceptionFlag._1 is set.
        volume.setExceptionFlag(
            ((!notVoucherNoBreak) && (!noOrderBreak)) ? ExceptionFlag._0.getCode() : ExceptionFlag._1.getCode());
        // Each break found adds its own text. For example, a voucher break at 5 with no order
        // break gives the flag ExceptionFlag._1 and the info "分册的第一个断号：5".
        StringBuilder errMsg = new StringBuilder("");
        if (!notVoucherNoBreak) {
            errMsg.append("分册的第一个断号：").append(volumeVoucherNoBreak);
        }
        if (!noOrderBreak) {
            errMsg.append("册次号第一个断号：").append(volumeOrderBreak);
        }
        volume.setExceptionInfo(errMsg.toString());
    }

    public Long isVolumeOrderBreak(Long volumeOder, List<Map<String, Object>> accountingVolumes) {
        // Collects VOLUME_ORDER from each existing volume map and adds the candidate order to the
        // end, so the new number is checked together with the ones already used.
        List<Long> volumeOderList =
            accountingVolumes.stream().map(t -> Long.parseLong(String.valueOf(t.get(EntityMeta.Volume.VOLUME_ORDER
                .code()))))
                .collect(Collectors.toList());
        volumeOderList.add(volumeOder);
        return isBreak(volumeOderList);
    }

    @Override
    public Long isVolumeVoucherNoBreak(List<Long> nos, List<Map<String, Object>> accountingVouchers) {
        // Takes the ids of the given volume maps, loads every voucher in those volumes, and parses
        // their voucher numbers as long values. A non-numeric voucher number throws
        // NumberFormatException.
        List<Long> volumeIds = accountingVouchers.stream().map(t -> Long.parseLong(String.valueOf(t.get("id"))))
            .collect(Collectors.toList());
        List<AccountVoucher> accountVoucherInfo = accountVoucherRepository.listByVolumeIds(volumeIds);
        List<Long> voucherNos = accountVoucherInfo.stream().map(t -> Long.parseLong(t.getVoucherNo()))
            .collect(Collectors.toList());
        return isBreak(voucherNos);
    }

    String volumeNoRule() {
        // BASIC_ISO_DATE formats today as yyyyMMdd, so the Redis counter key changes each day. The
        // number returned by getIncrementNumDays is appended to that key.
        String time = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String key = "FC" + time;
        return key + redisService.getIncrementNumDays(key, 6);
    }


    @Override
    public ConfirmResponse batchVolumeConfirm(ConfirmRequest confirmRequest) {
        // Preview for a batch: it loads the company's vouchers for one period and voucher type and
        // reports how many there are, the first and last numbers, and any break in the numbering.
        List<AccountVoucher> accountVouchers = accountVoucherRepository
            .listByCompanyIdVoucherType(confirmRequest.getCompanyId(), confirmRequest.getAccountingPeriod(),
                confirmRequest.getVoucherType());
        if (CollectionUtils.isEmpty(accountVouchers)) {
            return ConfirmResponse.builder().errMsg("未查询到该条件下的凭证").build();
        }
        List<Long> nos = accountVouchers.stream().map(t -> Long.parseLong(t.getVoucherNo()))
            .collect(Collectors.toList());
        Long aBreak = isBreak(nos);
        // The segment is the first and last number in repository order. For example, 50 vouchers
        // numbered 101 to 150 give voucherCount 50 and voucherSegment [101, 150].
        List<Long> voucherSegment = Arrays.asList(nos.get(0), nos.get(nos.size() - 1));
        if (aBreak == null) {
            return ConfirmResponse.builder().voucherCount(accountVouchers.size()).voucherSegment(voucherSegment)
                .errMsg("").build();
        }
        return ConfirmResponse.builder().voucherCount(accountVouchers.size()).voucherSegment(voucherSegment)
            .errMsg("存在凭证断号：" + aBreak).build();
    }

    @Override
    @OqsTransactional
    public String batchVolume(VolumeBatchRequest volumeBatchRequest) {
        // Replaces each two-element segment with every number in its inclusive range. For example,
        // [3, 6] becomes [3, 4, 5, 6], and a start above the end gives an empty list. The request
        // object itself is changed.
        volumeBatchRequest.getVolumeBatchDtoList().forEach(t -> {
            List<Long> list = Lists.newArrayList();
            for (long i = t.getSegment().get(0); i <= t.getSegment().get(1); i++) {
                list.add(i);
            }
            t.setSegment(list);
        });
        // The first range is looked up with no company filter only to learn the company. That
        // company then scopes the existence check and every later range lookup.
        List<AccountVoucher> accountVoucher = accountVoucherRepository
            .listByVoucherNos(volumeBatchRequest.getVolumeBatchDtoList().get(0).getSegment(), volumeBatchRequest.getAccountingPeriod(), null);
        if (CollectionUtils.isEmpty(accountVoucher)) {
            throw new UltramanException("不能批量分册，不存在此数据！");
        }
        Long companyId = accountVoucher.get(0).getCompanyId();
        // A batch is refused if the company already has any volume in the period, so batch
        // creation only fills an empty period.
        if (this.isExistVolumeByPeriod(volumeBatchRequest.getAccountingPeriod(), companyId)) {
            throw new UltramanException("同一公司，同一会计期间下已有分册不能进行批量分册");
        }
        // Calls volume() once per range with that range's vouchers. Because volume() returns 1 or
        // throws, the sum equals the request count unless an exception has already stopped the
        // loop.
        int sum = volumeBatchRequest.getVolumeBatchDtoList().stream().map(t ->
            volume(t.getVolumeOrder(), accountVoucherRepository.listByVoucherNos(t.getSegment(), volumeBatchRequest.getAccountingPeriod(), companyId))).mapToInt(t -> t)
            .sum();
        if (sum != volumeBatchRequest.getVolumeBatchDtoList().size()) {
            throw new RuntimeException();
        }
        return "分册成功";
    }

    private Boolean isExistVolumeByPeriod(Long accountingPeriod, Long companyId) {
        return volumeRepository.countByCompanyIdAndPeriod(accountingPeriod, companyId) > 0;
    }



    @Override
    @OqsTransactional
    public String unfoldVolume(List<Long> volumeIds) {
        // Only volumes in VolumeStorageStatus._1 can be split. Stored ones are skipped without
        // comment, and a string message is returned instead of an exception only when none of the
        // ids qualify.
        List<Map<String, Object>> volumeInfos = volumeRepository.findVolumeInfoByIds(volumeIds);
        // 可以拆分的分册id
        List<Long> okUnfoldVolumeIds = new ArrayList<>();
        List<Volume> volumes = new ArrayList<>();
        volumeInfos.stream().filter(t -> VolumeStorageStatus._1.getCode().equals(String.valueOf(t.get("status"))))
            .forEach(t -> {
                okUnfoldVolumeIds.add(CommonTools.getLong(t.get("id")));
                volumes.add(Volume.fromOQSMap(t));
            });
        if (CollectionUtils.isEmpty(okUnfoldVolumeIds)) {
            return "已入库的不能进行拆册";
        }
        Integer volumeSuccessCount = volumeRepository.deleteVolumeByIds(okUnfoldVolumeIds);
        // A partition record is written for each volume before the vouchers are detached.
        // listByVolumeId still finds them here only because their volumeId has not yet been reset.
        okUnfoldVolumeIds.forEach(volumeId -> {
            List<AccountVoucher> list =
                accountVoucherRepository.listByVolumeId(volumeId);
            VolumePartitionRecord record = new VolumePartitionRecord();
            record.setSubmitName(UserInfoHolder.get().getOperaterName());
            record.setVoucherCount(Long.valueOf(list.size()));
            record.setVoucherNos(StringUtils
                .join(list.stream().map(BaseVoucher::getVoucherNo).collect(Collectors.toList()), ","));
            insertPartitionLog(record);
        });
        // All vouchers of the split volumes get volumeId 0 and VolumeStatus._1, so singleVolume
        // will accept them again.
        AccountVoucher content = new AccountVoucher();
        content.setVolumeId(0L);
        content.setStatus(VolumeStatus._1.getCode());
        accountVoucherRepository.updateVoucherByVolumeIds(
            okUnfoldVolumeIds, content);
        // Compares the number of deleted volumes with the number of candidates. A shortfall
        // throws, so the transactional method does not return normally.
        if (volumeSuccessCount == okUnfoldVolumeIds.size()) {
            return "";
        }
        // 手动回滚 抛异常事物会回滚
        throw new UltramanException("拆册失败");
    }

    private Long insertPartitionLog(VolumePartitionRecord record) {
        // The record map is completed with the fields from UCenterTokenUtils.getUpdateMap before
        // creation. vavr's Either.get throws NoSuchElementException when the create call returns a
        // Left error.
        Map<String, Object> map = CommonTools.toUltraManMap(record);
        map.putAll(UCenterTokenUtils.getUpdateMap());
        Either<String, Long> either = entityServiceWrapper.create(EntityEnum.VOLUME_PARTITION_RECORD, map);
        return either.get();
    }

    /**
     * Compares every map's value for the key as a String, with null becoming "null", against the
     * first map's value. It returns TRUE for an empty list and, otherwise, TRUE as soon as any
     * value differs from the first.
     */
    private Boolean isAllSame(String name, List<Map<String, Object>> infos) {
        if (CollectionUtils.isEmpty(infos)) {
            return Boolean.TRUE;
        }
        String firstValue = String.valueOf(infos.get(0).get(name));
        return infos.stream().anyMatch(t -> !firstValue.equals(String.valueOf(t.get(name))));
    }


    /**
     * TRUE for an empty list. Otherwise TRUE when any map's value for the key, turned into a
     * String, equals the given value.
     */
    private Boolean isContain(String value, String name, List<Map<String, Object>> infos) {
        if (CollectionUtils.isEmpty(infos)) {
            return Boolean.TRUE;
        }
        return infos.stream().anyMatch(t -> value.equals(String.valueOf(t.get(name))));
    }

    /**
     * 返回第一个断号；配置允许号码不连续或没有断号时返回 null.
     */
    Long isBreak(List<Long> nos) {
        // The tenant setting is read on every call. When it allows non-continuous numbers, no
        // break is ever reported, whatever the list holds.
        if (systemConfigRepository.getConfigSetting(UserInfoHolder.get().getTenantId()).isVolumnNoContinuative()) {
            return null;
        }
        // Only a Left result from LongUtils.isSerial counts as a break, and its value is returned.
        // A Right result means no break.
        Either<Long, Boolean> serial = LongUtils.isSerial(nos);
        if (serial.isLeft()) {
            return serial.getLeft();
        }
        return null;
    }


    @Override
    public List<ArchiveImageDto> queryVolumeInfo(Long id, ArchivesTypeEnum archivesTypeEnum, String keyWord,
        String status) {
        // Resolves the volume's voucher ids and leaves the keyword, status and archive-type
        // filtering to VoucherService.
        List<AccountVoucher> voucherIdByVolumeId = accountVoucherRepository
            .listByVolumeId(id);
        List<Long> voucherIds = voucherIdByVolumeId.stream().map(AccountVoucher::getId).collect(Collectors.toList());
        return voucherService.queryVoucherInfos(voucherIds, archivesTypeEnum, keyWord, status);
    }

    @Override
    public List<ArchiveImageDto> listVolumeDetail(Long volumeId, String status) {
        // Unlike listDetailImages, a missing volume or an empty voucher list returns a list
        // holding one empty ArchiveImageDto, not an empty list.
        ArchiveImageDto volumeDetailDto = new ArchiveImageDto();
        Map<String, Object> volumeInfo = volumeRepository.findVolumeInfoById(volumeId);
        if (MapUtils.isEmpty(volumeInfo)) {
            return Collections.singletonList(volumeDetailDto);
        }
        List<AccountVoucher> vouchers = accountVoucherRepository.listByVolumeIdStatus(volumeId, status);
        if (CollectionUtils.isEmpty(vouchers)) {
            return Collections.singletonList(volumeDetailDto);
        }
        List<Long> ids = vouchers.stream().map(AccountVoucher::getId).collect(Collectors.toList());
        return voucherService.getVoucherDetails(ids, status);
    }


    /**
     * 分册入库
     *
     * @param volumeStorage volumeIds, locationId, warehouseId;
     * @return result
     */
    @Override
    @OqsTransactional
    public Integer insertVolumeToWarehouse(VolumeStorageCommand volumeStorage) {
        // The command is converted to a VolumeStorageDto so the same validator list used elsewhere
        // can check it.
        EasyValidator.doValidate(storageValidator, converter.to(volumeStorage));
        Volume volume = new Volume();
        volume.setStatus(VolumeStorageStatus._2.getCode());
        volume.setCustodyType(CustodyType.INBOUND.getCode());
        // Status VolumeStorageStatus._2 and custody INBOUND are added on top of the location,
        // warehouse and directory that storageVolume fills in.
        int rows = this.storageVolume(volumeStorage, volume);
        log.info("volume->分册入库 仓库:{} 库位:{} 分册Id:{} 影响行数:{} 保存成功",
                volumeStorage.getWarehouseId(), volumeStorage.getLocationId(), volumeStorage.getVolumeIds(), rows);

        // rows is reassigned here, so the method returns the location update count, not the number
        // of volumes changed.
        rows = locationRepository.updatedUseStatus(volumeStorage.getLocationId(), CommonTools
                .getInteger(Use._1.getCode()));
        log.info("volume->更新库位 仓库:{} 库位:{} 已使用 影响行数:{} 保存成功",
                volumeStorage.getWarehouseId(), volumeStorage.getLocationId(), rows);
        // The event adds the number of stored volumes to the target directory's usage. One event
        // is published per call.
        applicationEventPublisher.publishEvent(DirectoryReceivedEvent.builder()
                .useDirectoryId(volumeStorage.getDirectoryId())
                .useEntityCount((long) volumeStorage.getVolumeIds().size())
                .build());
        return rows;
    }

    /**
     * 重新入库：直接更改仓库库位信息
     *
     * @param volumeIds volumeIds
     */
    @Override
    @OqsTransactional
    public void volumeReStorageWarehouse(List<Long> volumeIds) {
        // Fails on an empty list. Every id must resolve to a volume, so an unknown id or a
        // repeated id makes the sizes differ and the call is rejected.
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(volumeIds), "参数缺失！");
        List<VolumeEntity> list = ToMapConverter.map2entity(volumeRepository.findVolumeInfoByIds(volumeIds), VolumeEntity.class);
        ValidateUtils.checkArgument(list.size() != volumeIds.size(), "存在无效分册!");

        // 按库位分组后分别入库
        Map<Long, List<VolumeEntity>> locationGroupMap = list.stream().collect(Collectors.groupingBy(Volume::getLocationId));

        // Each group is restored to its current location, using the warehouse and directory of the
        // group's first volume. Calling insertVolumeToWarehouse repeats validation, the location
        // update and the event for each group.
        locationGroupMap.forEach((key, value) -> {
            VolumeStorageCommand volumeStorageCommand = new VolumeStorageCommand();
            volumeStorageCommand.setLocationId(key);
            volumeStorageCommand.setWarehouseId(value.get(0).getWarehouseId());
            volumeStorageCommand.setDirectoryId(value.get(0).getDirectoryId());
            volumeStorageCommand.setVolumeIds(value.stream().map(Volume::getId).collect(Collectors.toList()));
            insertVolumeToWarehouse(volumeStorageCommand);
        });
    }

    /**
     * 分册出库.
     *
     * @param volumeIds    分册id
     * @param outboundType 移交类型
     * @return result
     */
    @Override
    @OqsTransactional
    public Integer volumeOutOfWarehouse(List<Long> volumeIds, OutboundType outboundType) {
        // Passes a null reason. The null is kept only for MANUAL, because other types replace the
        // reason with the type description.
        return this.volumeOutOfWarehouse(volumeIds, outboundType, null);
    }

    /**
     * 分册出库.
     *
     * @param volumeIds    分册id
     * @param outboundType 移交类型
     * @param reason       手动填写时原因
     * @return result
     */
    @Override
    @OqsTransactional
    public Integer volumeOutOfWarehouse(List<Long> volumeIds, OutboundType outboundType, String reason) {
        // The ids must be non-empty and must all exist, checked by comparing sizes, before any
        // volume is changed.
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(volumeIds), "参数缺失！");
        List<VolumeEntity> list = ToMapConverter.map2entity(volumeRepository.findVolumeInfoByIds(volumeIds), VolumeEntity.class);
        ValidateUtils.checkArgument(list.size() != volumeIds.size(), "存在无效分册!");
        // Every volume must be in VolumeStorageStatus._2 (stored). A single volume in another
        // state rejects the whole request.
        list.forEach(v -> ValidateUtils.checkArgument(!VolumeStorageStatus._2.getCode().equals(CommonTools.getString(v.getStatus())),
                "分册未入库:" + Optional.ofNullable(OutboundType.fromCode(v.getOutboundType())).orElse(OutboundType.NONE).getDesc()));
        // For manual outbound only, a volume whose paper borrow situation is BorrowSituation.PART
        // blocks the request.
        if (outboundType.equals(OutboundType.MANUAL)) {
            list.forEach(v -> ValidateUtils.checkArgument(BorrowSituation.PART.getCode().equals(CommonTools.getString(v.getPaperBorrowSituation())), "当前分册信息中有部分档案被实物借出，不允许请求出库!"));
        }
        Volume volume = new Volume();
        volume.setStatus(VolumeStorageStatus._1.getCode());
        volume.setOutboundType(outboundType.getCode());
        volume.setOutboundFlag(UniteYesNo._1.getCode());
        if (OutboundType.MANUAL.getCode().equals(outboundType.getCode())) {
            volume.setOutboundReason(reason);
        } else {
            volume.setOutboundReason(outboundType.getDesc());
        }
        volume.setOutboundTime(DateUtil.nowLocalDateTime());
        volume.setOutboundOperater(UserInfoHolder.get().getOperaterName());
        // The volume rows are updated with an empty relation map, so the warehouse and location
        // fields are not cleared here.
        Integer rows = this.updateVolumeSelective(volumeIds, volume, new HashMap<>());
        log.info("volume->分册出库 分册Id:{} 影响行数:{} 保存成功", volumeIds, rows);

        // 维护库位使用情况
        updateLoacationUse(list);
        //维护库存状态
        applicationEventPublisher.publishEvent(DirectoryReceivedEvent.builder()
                .unUseInfo(list.stream().collect(Collectors.groupingBy(Volume::getDirectoryId,
                        Collectors.counting()))).build());
        return rows;
    }

    /**
     * 分册重新入库.
     *
     * @param volumeStorage volumeIds, locationId, warehouseId;
     * @return result
     */
    @Override
    @OqsTransactional
    public Integer updateVolumeToWarehouse(VolumeStorageDto volumeStorage) {
        // Validates the DTO directly with ValidatorGroupEnum.TWO, unlike insertVolumeToWarehouse,
        // which converts a command and uses the default group.
        EasyValidator.doValidate(storageValidator, ValidatorGroupEnum.TWO, volumeStorage);
        // Loaded before the move so the previous locations and directories are still available for
        // the usage and event updates below.
        List<VolumeEntity> entityList = ToMapConverter.map2entity(volumeRepository
                .findVolumeInfoByIds(volumeStorage.getVolumeIds()), VolumeEntity.class);
        Volume volume = new Volume();
        volume.setCustodyType(CustodyType.INBOUND.getCode());
        // Only custody is set here, not status, so the volumes keep their current storage status
        // while their location and directory change.
        int volumeRows = this.storageVolume(converter.to(volumeStorage), volume);
        log.info("volume->分册入库 仓库:{} 库位:{} 分册Id:{} 影响行数:{} 修改成功",
                volumeStorage.getWarehouseId(), volumeStorage.getLocationId(), volumeStorage.getVolumeIds(), volumeRows);

        locationRepository.updatedUseStatus(volumeStorage.getLocationId(), CommonTools.getInteger(Use._1.getCode()));
        log.info("volume->更新库位 仓库:{} 库位:{} 已使用 保存成功",
                volumeStorage.getWarehouseId(), volumeStorage.getLocationId());
        // 维护库位使用情况
        updateLoacationUse(entityList);
        // One event both adds the moved volumes to the new directory and removes them from their
        // previous directories, grouped as in volumeOutOfWarehouse.
        applicationEventPublisher.publishEvent(DirectoryReceivedEvent.builder()
                .useDirectoryId(volumeStorage.getDirectoryId())
                .useEntityCount((long) volumeStorage.getVolumeIds().size())
                .unUseInfo(entityList.stream().collect(Collectors.groupingBy(Volume::getDirectoryId,
                        Collectors.counting()))).build());
        return volumeRows;
    }

    /**
     * 分册外包商 入库.
     *
     * @param volumeIds    分册id
     * @param outsourcersId 外包商id
     */
    @Override
    @OqsTransactional
    public void volumeOutsourcersStorage(List<Long> volumeIds, Long outsourcersId) {
        // The same presence checks as outbound, but here every volume must be in
        // VolumeStorageStatus._1, that is, already out of the warehouse.
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(volumeIds), "参数缺失！");
        List<VolumeEntity> list = ToMapConverter.map2entity(volumeRepository.findVolumeInfoByIds(volumeIds), VolumeEntity.class);
        ValidateUtils.checkArgument(list.size() != volumeIds.size(), "存在无效分册!");
        list.forEach(v -> ValidateUtils.checkArgument(!VolumeStorageStatus._1.getCode().equals(CommonTools.getString(v.getStatus())),
                "分册未出库不允许入库"));
        // The outsourcer must exist, because its storage code becomes the volume's outsourcer
        // location.
        OutsourcersEntity entity = outsourcersRepository.queryOutsourcerById(outsourcersId);
        ValidateUtils.checkArgument(entity == null, "未查到外包商库位!");

        VolumeEntity volumeEntity = new VolumeEntity();
        volumeEntity.setCustodyType(CustodyType.OUTBOUND.getCode());
        volumeEntity.setStatus(VolumeStorageStatus._2.getCode());
        volumeEntity.setOutsourcerId(outsourcersId);
        volumeEntity.setOutsourcerLocation(entity.getOutsourcersStorageCode());
        // updateOutsourcersStorage clears the warehouse and location, so these volumes no longer
        // count toward any warehouse location.
        int rows = this.updateOutsourcersStorage(volumeIds, volumeEntity);
        log.info("volume->分册外包商入库  库位:{} 分册Id:{} 影响行数:{} 修改成功", outsourcersId, volumeIds, rows);

        // Marks the outsourcer as used with Use._1, written through a new entity that carries only
        // the id and the flag.
        OutsourcersEntity outsourcersEntity = new OutsourcersEntity();
        outsourcersEntity.setId(outsourcersId);
        outsourcersEntity.setUseFlag(Use._1.getCode());
        outsourcersRepository.updateById(outsourcersEntity);
    }

    private Integer updateLoacationUse(List<VolumeEntity> list) {
        // A one-element array holds the running total because a lambda cannot assign a local
        // variable.
        int[] rows = {0};
        // The location ids are deduplicated so each location is counted once. For example, three
        // volumes from location 4 and one from location 8 give two count queries.
        list.stream().map(Volume::getLocationId).collect(Collectors.toSet()).forEach(id -> {
            int count = this.countVolume(id);
            if (count == 0) {
                rows[0] += locationRepository.updatedUseStatus(id, CommonTools.getInteger(Use._0.getCode()));
                log.info("volume->更新库位 库位:{} 还原未使用 保存成功", id);
            }
        });
        return rows[0];
    }

    /**
     * Writes the new location and warehouse both as plain fields and as the "volumeWarehouse.id"
     * and "volumeLocation.id" relation keys that updateVolumeSelective merges in.
     */
    private Integer updateVolume(VolumeStorageDto volumeStorage, Volume volume) {
        volume.setLocationId(volumeStorage.getLocationId());
        volume.setWarehouseId(volumeStorage.getWarehouseId());
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("volumeWarehouse.id", volumeStorage.getWarehouseId());
        extMap.put("volumeLocation.id", volumeStorage.getLocationId());
        return this.updateVolumeSelective(volumeStorage.getVolumeIds(), volume, extMap);
    }

    private Integer storageVolume(VolumeStorageCommand volumeStorage, Volume volume) {
        IAuthorizedUser user = UserInfoHolder.get();
        // The storage time, operator and target ids are written on the caller's Volume, so the
        // status or custody set by the caller is kept.
        volume.setStorageTime(DateUtil.nowLocalDateTime());
        volume.setStorageOperator(user.getUsername());
        volume.setLocationId(volumeStorage.getLocationId());
        volume.setWarehouseId(volumeStorage.getWarehouseId());
        volume.setDirectoryId(volumeStorage.getDirectoryId());
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("volumeWarehouse.id", volumeStorage.getWarehouseId());
        extMap.put("volumeLocation.id", volumeStorage.getLocationId());
        extMap.put("volumeArchiveDirectory.id", volumeStorage.getDirectoryId());
        // The vouchers of these volumes are moved to the same archive directory, so volume and
        // vouchers point at one directory. With no volume ids, this step is skipped.
        if (CollectionUtils.isNotEmpty(volumeStorage.getVolumeIds())) {
            List<AccountVoucher> accountVouchers = accountVoucherRepository.listByVolumeIds(volumeStorage.getVolumeIds());
            List<Long> voucherIds = accountVouchers.stream().map(AccountVoucher::getId).collect(Collectors.toList());
            Map<String, Object> accountVoucher = Maps.newHashMap();
            accountVoucher.put("voucherArchiveDirectory.id", volumeStorage.getDirectoryId());
            entityServiceWrapper.updateByIds(EntityEnum.ACCOUNT_VOUCHER, voucherIds, accountVoucher);
        }
        return this.updateVolumeSelective(volumeStorage.getVolumeIds(), volume, extMap);
    }

    private Integer updateVolumeSelective(List<Long> volumeIds, Volume volume, Map<String, Object> extMap) {
        // Entries in extMap overwrite same-named keys from the Volume map. A Left result becomes
        // an ApplicationException built from its error text.
        Map<String, Object> entityMap = volume.toOQSMap();
        entityMap.putAll(extMap);
        Either<String, Integer> either = entityServiceWrapper.updateByIds(EntityEnum.VOLUME, volumeIds, entityMap);

        return either.getOrElseThrow(ApplicationException::new);
    }

    private Integer updateOutsourcersStorage(List<Long> volumeIds, VolumeEntity volume) {
        Map<String, Object> entityMap = ToMapConverter.entity2map(volume);
        // Location, warehouse and both relation keys are set to null on purpose, so the update
        // clears them now that the volume is held by an outsourcer.
        entityMap.put(EntityMeta.Volume.LOCATION_ID.code(), null);
        entityMap.put(EntityMeta.Volume.WAREHOUSE_ID.code(), null);
        entityMap.put("volumeWarehouse.id", null);
        entityMap.put("volumeLocation.id", null);
        Either<String, Integer> either = entityServiceWrapper.updateByIds(EntityEnum.VOLUME, volumeIds, entityMap);

        return either.getOrElseThrow(ApplicationException::new);
    }


    @Override
    protected ArchivesTypeEnum typeEnum() {
        // Tells AbstractArchiveService that this service handles ArchivesTypeEnum.VOLUME.
        return ArchivesTypeEnum.VOLUME;
    }

    @Override
    public Map<String, Object> archivesBusinessFilter(Map<String, Object> archiveMap) {
        // No volume-specific filtering is applied: the map is returned unchanged.
        return archiveMap;
    }

    /**
     * Spring calls this constructor to inject all collaborators. The storageValidator list
     * receives every Validator bean for VolumeStorageDto.
     */
    public VolumeServiceImpl(LocationRepository locationRepository,
        VolumeRepository volumeRepository,
        AccountVoucherRepository accountVoucherRepository,
        VoucherService voucherService,
        EntityServiceWrapper entityServiceWrapper,
        List<Validator<VolumeStorageDto, ? extends ValidatorResult>> storageValidator,
        SystemConfigRepository systemConfigRepository,
        Converter converter, OutsourcersRepository outsourcersRepository,
        RedisService redisService, OrgService orgService, ApplicationEventPublisher applicationEventPublisher, SystemFacade systemFacade) {
        this.locationRepository = locationRepository;
        this.volumeRepository = volumeRepository;
        this.accountVoucherRepository = accountVoucherRepository;
        this.voucherService = voucherService;
        this.entityServiceWrapper = entityServiceWrapper;
        this.storageValidator = storageValidator;
        this.systemConfigRepository = systemConfigRepository;
        this.converter = converter;
        this.outsourcersRepository = outsourcersRepository;
        this.redisService = redisService;
        this.orgService = orgService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.systemFacade = systemFacade;
    }
}
