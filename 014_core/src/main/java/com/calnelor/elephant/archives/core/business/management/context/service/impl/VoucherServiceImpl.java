/*
 * Serves accounting vouchers: it assembles image and detail listings for a voucher and the
 * entities linked to it, and moves vouchers between volume statuses (paper receipt, electronic
 * filing, filing return, rejection, submission and roll-back). Each status change builds a partial
 * voucher object stamped with the current user from UserInfoHolder and writes it per id through
 * entityServiceWrapper.updateById. Batch receipt and batch filing first narrow the caller's query
 * to the user's organisations, then run under a Redis lock with a Redis counter marking a running
 * task. Small batches are processed inline, larger ones are handed off as an
 * ElectronicFillingEvent, and most status changes publish SignatureStatusEvent or
 * DirectoryReceivedEvent for listeners elsewhere.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.CacheEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserService;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ElectFilingOperate;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VoucherStatusAlter;
import com.calnelor.elephant.archives.core.business.management.context.event.DirectoryReceivedEvent;
import com.calnelor.elephant.archives.core.business.management.context.event.ElectronicFillingEvent;
import com.calnelor.elephant.archives.core.business.management.context.event.SignatureStatusEvent;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.CommonRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ImageRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VoucherItemRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.EasyValidator;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorGroupEnum;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephant.archives.core.facade.application.sorting.BillSortFacade;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageRequest;
import com.calnelor.elephantarchives.dict.ArchiveTags;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.EncryptionStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.dict.VoucherSubmitStatus;
import com.calnelor.elephantarchives.dict.VoucherType;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.elephantarchives.entity.VolumeSubmitRecord;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.redisson.api.RAtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; typeEnum ties the inherited AbstractArchiveService behaviour to
 * the voucher archive type, and every collaborator arrives through the constructor at the end.
 */
@Service
public class VoucherServiceImpl extends AbstractArchiveService implements VoucherService {

    /**
     * Log messages carry the batch description (logPre), row counts and Stopwatch timings, so slow
     * counts and slow inline runs can be told apart.
     */
    private static final Logger log = LoggerFactory.getLogger(VoucherServiceImpl.class);

    /**
     * Largest row count that batchProcessing handles inline on the calling thread (default 50);
     * any larger batch is published as an ElectronicFillingEvent instead.
     */
    @Value("${spring.async.filing.syncMaxSize:50}")
    private Integer syncMaxSize;

    /**
     * Upper bound on rows in one batch run (default 20000); batchProcessing caps its count to it,
     * and countByCondition reports it as "limit".
     */
    @Value("${spring.async.filing.maxSize:20000}")
    private Integer maxSize;

    private final ImageRepository imageRepository;

    private final RelationRepository relationRepository;

    private final AccountVoucherRepository accountVoucherRepository;

    private final CommonRepository commonRepository;

    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * Validators run by EasyValidator for submit (default group) and back (group TWO); they put
     * accountVouchers, voucher, voucherIds and errorVoucherNos into the ValidatorContext that
     * those methods read.
     */
    private final List<Validator<VoucherStatusAlter,? extends ValidatorResult>> submitStatusValidator;

    private final VoucherItemRepository voucherItemRepository;

    private final OrgService orgService;

    /**
     * Gives batchProcessing its lock and its progress counter, and generateArchivesNo its daily
     * sequence.
     */
    private final RedisService redisService;

    /**
     * Carries the events that listeners act on: signature status changes, directory usage counts
     * and asynchronous filing batches.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    private final UserService userService;

    @Override
    public List<ArchiveImageDto> listDetailImages(ArchiveImageRequest imageRequest) {
        // The request id passes through CommonTools.getLong, so a string or numeric id both reach
        // listVoucherDetails as a Long.
        return listVoucherDetails(CommonTools.getLong(imageRequest.getId()), imageRequest.getArchiveStatus());
    }

    @Override
    public List<ArchiveImageDto> listVoucherDetails(Long voucherId, String status) {
        AccountVoucher accountVoucherResult = accountVoucherRepository.getById(voucherId);
        return getVoucherDto(accountVoucherResult, status);
    }

    /**
     * Result order is fixed: the voucher's own entry comes first, then one entry per related
     * entity found for the given archive status. It returns null when the voucher has no id, and
     * getVoucherDetails drops such nulls.
     */
    private List<ArchiveImageDto> getVoucherDto(AccountVoucher accountVoucherResult, String status) {
        ArchiveImageDto voucherDto = new ArchiveImageDto();
        Long id = accountVoucherResult.getId();
        String type = String.valueOf(ArchivesTypeEnum.VOUCHER.getValue());
        voucherDto.setEntityId(id);
        voucherDto.setEntityType(type);
        if (id == null || type == null) {
            return null;
        }
        voucherDto.setImgUrl(getImgUrl(id, type));
        Tuple2<Integer, List<Map<String, Object>>> results = relationRepository.findRelationInfoByInfo(id, status);
        // results._1 is the relation count, so the list is sized for every relation plus the
        // voucher's own entry.
        List<ArchiveImageDto> archiveImageDtos = Lists.newArrayListWithExpectedSize(results._1 + 1);
        archiveImageDtos.add(voucherDto);
        // A relation row pointing back at the voucher itself is skipped, since the voucher was
        // already added as the first entry; without the filter it would appear twice.
        archiveImageDtos.addAll(results._2.stream().filter(t -> !id.equals(MapUtils.getLong(t, EntityMeta.Image.ENTITY_ID.code())))
                .map(indexInfo -> {
                    ArchiveImageDto archiveImageDto = new ArchiveImageDto();
                    Long entityId = MapUtils.getLong(indexInfo, EntityMeta.Image.ENTITY_ID.code());
                    String entityType = MapUtils.getString(indexInfo, EntityMeta.Image.ENTITY_TYPE.code());
                    archiveImageDto.setEntityId(entityId);
                    archiveImageDto.setEntityType(entityType);
                    archiveImageDto.setImgUrl(getImgUrl(entityId, entityType));
                    return archiveImageDto;
                }).collect(Collectors.toList()));
        return archiveImageDtos;
    }

    @Override
    public List<ArchiveImageDto> getVoucherDetails(List<Long> voucherIds, String status) {
        List<AccountVoucher> accountVoucherResults = accountVoucherRepository.listByVoucherIds(voucherIds);
        // Each voucher contributes its own flattened block (voucher first, then its related
        // images), so the output keeps the repository's voucher order. An empty lookup returns the
        // shared empty list, which cannot be modified.
        return CollectionUtils.isEmpty(accountVoucherResults) ? ListUtils.EMPTY_LIST : accountVoucherResults.stream()
                .map(t -> getVoucherDto(t, status)).filter(Objects::nonNull).flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Override
    public String getImgUrl(Long id, String type) {
        Tuple2<Integer, List<Map<String, Object>>> imageInfoByEntityIdAndType = imageRepository.findImageInfoByEntityIdAndType(id, type);
        List<Map<String, Object>> maps = imageInfoByEntityIdAndType._2;
        // Only the first image row counts; its file URL field becomes the result, and an entity
        // with no image gets an empty string rather than null.
        return CollectionUtils.isEmpty(maps) ? "" : String.valueOf(maps.get(0).get(EntityMeta.ArchiveFile.FILE_URL.code()));
    }

    @Override
    public List<ArchiveImageDto> queryVoucherInfo(Long id, ArchivesTypeEnum archivesTypeEnum, String keyWord, String status) {
        List<Long> ids = Collections.singletonList(id);
        return queryVoucherInfos(ids, archivesTypeEnum, keyWord, status);
    }

    @Override
    public List<ArchiveImageDto> queryVoucherInfos(List<Long> ids, ArchivesTypeEnum archivesTypeEnum, String keyWord, String status) {
        // The single requested type is widened to every ArchivesTypeEnum that shares its archive
        // type, so relations of sibling types are found as well.
        List<ArchivesTypeEnum> archivesTypeEnums = ArchivesTypeEnum.fromArchivesType(archivesTypeEnum.getArchivesType());
        Tuple2<Integer, List<Map<String, Object>>> relationInfoByVoucherNos = relationRepository.findRelationInfoByEntityIds(ids, archivesTypeEnums,  status);
        // The check uses the count in _1, not the size of the row list; a count of zero or below
        // ends the call with an empty list.
        if (relationInfoByVoucherNos._1 <= 0 ) {
            return ListUtils.EMPTY_LIST;
        }
        // Each relation row becomes an (entity id, entity type) pair; getArchiveImageDtos later
        // uses the type for the image lookup and for the DTO.
        List<Tuple2<Long, String>> entityInfos = relationInfoByVoucherNos._2.stream()
                .map(t -> Tuple.of(Long.valueOf(String.valueOf(t.get("entity_id"))), String.valueOf(t.get("entity_type"))))
                .collect(Collectors.toList());
        return getArchiveImageDtos(keyWord, entityInfos);
    }

    @Override
    public List<ArchiveImageDto> getArchiveImageDtos(String keyWord, List<Tuple2<Long, String>> entityInfos) {
        // The keyword filtering happens in the repository query; the method only maps the returned
        // rows.
        List<Map<String, Object>> aoucherDetailByIds = commonRepository.findAoucherDetailByIds(entityInfos, keyWord);
        if (CollectionUtils.isEmpty(aoucherDetailByIds)) {
            return ListUtils.EMPTY_LIST;
        }
        return aoucherDetailByIds.stream().map(result -> {
            ArchiveImageDto archiveImageDto = new ArchiveImageDto();
            Long entityId = CommonTools.getLong(result.get("id"));
            // The entity type is taken from the first pair in entityInfos with a matching id. For
            // example, with pairs (5,"A") and (5,"B"), row id 5 gets type "A". An id missing from
            // entityInfos gets an empty type and an image lookup with that empty type.
            Optional<String> first = entityInfos.stream()
                    .filter(t -> t._1.equals(entityId))
                    .map(t -> t._2)
                    .findFirst();
            archiveImageDto.setImgUrl(getImgUrl(entityId, first.orElse("")));
            archiveImageDto.setEntityId(entityId);
            archiveImageDto.setEntityType(first.orElse(""));
            return archiveImageDto;
        }).collect(Collectors.toList());
    }


    @Override
    public Map<String, Integer> countBeReceivePaper(ConditionQueryRequest request) {
        // Unlike batchProcessing, this count takes no lock and does not cap the result, so the
        // returned rows may be above the returned limit.
        return countByCondition(request, false);
    }

    /**
     * Shared engine for batch paper receipt (isElectron false) and batch electronic filing (true).
     * The flag selects which lock key, progress counter key and log prefix are used, so a paper
     * batch and an electronic batch can run at the same time but two of the same kind cannot.
     * directoryId is only used on the electronic path.
     */
    private String batchProcessing(ConditionQueryRequest request, boolean isElectron, Long directoryId) {

        UserInfoHolder.get();

        String lockKey;
        String progressKey;
        String logPre;
        if (isElectron) {
            lockKey = CacheEnum.LOCK_BATCH_PROGRESS_ELECTRON.getKey();
            logPre = CacheEnum.LOCK_BATCH_PROGRESS_ELECTRON.getDesc();
            progressKey = CacheEnum.BATCH_PROGRESS_ELECTRON_COUNT.getKey();
        } else {
            lockKey = CacheEnum.LOCK_BATCH_PROGRESS_PAPER.getKey();
            logPre = CacheEnum.LOCK_BATCH_PROGRESS_PAPER.getDesc();
            progressKey = CacheEnum.BATCH_PROGRESS_PAPER_COUNT.getKey();
        }

        // The org and status conditions are added to the caller's request object itself, before
        // locking, so the count and the later fetch or async event all see the same narrowed
        // query.
        addBaseCondition(request, isElectron);

        // Work inside the lambda runs while the lock on lockKey is held; the lambda yields "sync"
        // when the batch was handled inline and "async" when it was handed off.
        return redisService.lock(lockKey, () -> {

            Stopwatch stopwatch = Stopwatch.createStarted();
            int rows = entityServiceWrapper.countByEntityEnum(EntityEnum.ACCOUNT_VOUCHER, request);
            stopwatch.stop();
            log.info("{} 统计要执行 条数:{} 耗时:{}", logPre, rows, stopwatch.toString());
            // The condition passed is the failure case, as its message shows: an empty result set
            // ends the call before any progress counter is created.
            ValidateUtils.checkArgument(rows == 0, "未找到待处理的数据");

            // Rows beyond the configured cap are not processed in this run. For example, 25000
            // matches with maxSize 20000 gives rows = 20000, which becomes the inline page size or
            // the count sent in the event.
            if (rows > maxSize) {
                rows = maxSize;
            }

            RAtomicLong atomicLong = redisService.getAtomicLong(progressKey);
            // An existing counter key means another batch of the same kind is still registered as
            // running, even if the lock is free. Its value, when above zero, is added to the
            // message as the number already processed.
            if (atomicLong.isExists()) {
                String msg = "存在进行中的任务";
                if (atomicLong.get() > 0) {
                    msg += ",已处理:" + atomicLong.get() + "条";
                }
                ValidateUtils.throwMessage(msg);
            }
            // 创建进度计数，标记任务进行中
            atomicLong.getAndAdd(0);
            // The six-hour expiry limits how long a counter left behind by an interrupted run can
            // keep blocking new batches of the same kind.
            atomicLong.expire(6, TimeUnit.HOURS);

            List<Long> voucherIds = Lists.newArrayList();

            // Example with syncMaxSize 50: 30 rows are processed here one by one, while 51 rows go
            // to the event below.
            if (rows <= syncMaxSize) {
                try {
                    // Setting the page size to the capped count makes one fetch return the whole
                    // batch.
                    request.setPageSize(rows);
                    List<Map<String, Object>> voucherList = entityServiceWrapper.findAllByCondition(EntityEnum.ACCOUNT_VOUCHER, request);
                    if (CollectionUtils.isNotEmpty(voucherList)) {
                        stopwatch.reset();
                        stopwatch.start();
                        // Each voucher is either sorted and filed into directoryId or marked as
                        // received on paper. Its id is collected only after its update succeeds,
                        // so an exception stops the loop and skips both events.
                        voucherList.forEach(v -> {
                            long voucherId = CommonTools.getLong(v.get("id"));
                            if (isElectron) {
                                filingElectron(v, directoryId);
                            } else {
                                receivePaper(voucherId);
                            }
                            voucherIds.add(voucherId);
                        });
                        stopwatch.stop();
                        log.info("{} 同步执行 标识:{} 条数:{} 耗时:{}", logPre, progressKey, rows, stopwatch.toString());
                        if (isElectron) {
                            // Only electronic filing reports directory usage; the count is the
                            // number of vouchers filed in this run.
                            applicationEventPublisher.publishEvent(DirectoryReceivedEvent.builder().useDirectoryId(directoryId).useEntityCount((long) voucherIds.size()).build());
                        }

                        // Both paths move the processed vouchers to signature status
                        // EncryptionStatus._1.
                        applicationEventPublisher.publishEvent(SignatureStatusEvent.builder()
                                .voucherIds(voucherIds)
                                .signatureStatus(EncryptionStatus._1.getCode())
                                .build());
                    }
                } finally {
                    // Deleting the counter in finally clears the in-progress marker even when a
                    // voucher update throws, so the next batch is not blocked.
                    atomicLong.delete();
                }
                return "sync";
            }

            // On the asynchronous path the counter is not deleted here; its key, the capped row
            // count, the narrowed request and the current user and tenant ids travel in the event,
            // so whoever handles the event has what it needs after this thread has moved on.
            applicationEventPublisher.publishEvent(ElectronicFillingEvent.builder()
                    .progressKey(progressKey)
                    .rows(rows)
                    .directoryId(directoryId)
                    .request(request)
                    .isElectron(isElectron)
                    .userId(UserInfoHolder.get().getId())
                    .tenantId(UserInfoHolder.get().getTenantId())
                    .build());
            return "async";
        });
    }

    @Override
    public void filingElectron(Map<String, Object> map, Long directoryId) {
        long voucherId = CommonTools.getLong(map.get("id"));
        SpringContextUtils.getBean(BillSortFacade.class).paperArchiveSorting(map, false);
        updateAccountVoucherSelective(voucherId, getFilingVoucher(directoryId));
    }

    @Override
    public void receivePaper(long voucherId) {
        AccountVoucher accountVoucher = new AccountVoucher();
        accountVoucher.setStatus(VolumeStatus._1.getCode());
        accountVoucher.setSubmitUserId(UserInfoHolder.get().getId());
        accountVoucher.setSubmitUserName(UserInfoHolder.get().getUserName());
        accountVoucher.setSubmitTime(LocalDateTime.now());
        updateAccountVoucherSelective(voucherId, accountVoucher);
    }

    @Override
    public String batchReceivePaper(ConditionQueryRequest request) {
        return batchProcessing(request, false, null);
    }

    @Override
    public Map<String, Integer> countBeFilingElectron(ConditionQueryRequest request) {
        return countByCondition(request, true);
    }

    /**
     * Adds the same base conditions as batchProcessing before counting, so the figure matches what
     * a batch run would select, apart from the maxSize cap.
     */
    private Map<String, Integer> countByCondition(ConditionQueryRequest request, boolean isElectron) {
        addBaseCondition(request, isElectron);
        Stopwatch stopwatch = Stopwatch.createStarted();
        int rows = entityServiceWrapper.countByEntityEnum(EntityEnum.ACCOUNT_VOUCHER, request);
        stopwatch.stop();
        log.info("一键归档弹窗预统计要执行 条数:{} 耗时:{}", rows, stopwatch.toString());
        Map<String, Integer> map = Maps.newHashMap();
        map.put("limit", maxSize);
        map.put("rows", rows);
        return map;
    }

    /**
     * Every query is limited to vouchers whose org_id is in the login user's organisations, and a
     * user with none is refused. Electronic filing also limits status to VolumeStatus._0 or _1, so
     * vouchers already filed or in other states are not selected. Paper receipt adds no status
     * filter here.
     */
    private void addBaseCondition(ConditionQueryRequest request, boolean isElectron) {
        Set<Org> userOrgList = userService.getLoginUserOrg();
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(userOrgList), "未获取到当前登录用户所属组织");
        List<String> orgIds = userOrgList
                .stream()
                .map(u -> CommonTools.getString(u.getOrgId()))
                .collect(Collectors.toList());
        // Organisation ids are converted to strings for the IN condition on org_id.
        FieldCondition orgCondition = new FieldCondition("org_id", ConditionOp.in,
                orgIds);
        request.getConditions().getFields().add(orgCondition);
        if (isElectron) {
            FieldCondition baseCondition = new FieldCondition("status", ConditionOp.in,
                    Arrays.asList(VolumeStatus._0.getCode(), VolumeStatus._1.getCode()));
            request.getConditions().getFields().add(baseCondition);
        }
    }

    @Override
    public String batchFilingElectron(ConditionQueryRequest request, Long directoryId) {
        ValidateUtils.checkNotNull(directoryId, "归档凭证归档目录编号不能为空");
        return batchProcessing(request, true, directoryId);
    }

    @Override
    public void submitElectronFiling(List<Long> voucherIds, Long directoryId) {
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(voucherIds), "归档凭证编号不能为空");
        ValidateUtils.checkNotNull(directoryId, "归档凭证归档目录编号不能为空");
        List<AccountVoucher> accountVouchers = accountVoucherRepository.listByVoucherIds(voucherIds);
        ValidateUtils.checkNotEmpty(accountVouchers, "凭证Id无效");
        ValidateUtils.checkArgument(voucherIds.size() != accountVouchers.size(), "部分凭证Id无效");
        updateAccountVouchersSelective(voucherIds, getFilingVoucher(directoryId));
        applicationEventPublisher.publishEvent(DirectoryReceivedEvent.builder()
                .useDirectoryId(directoryId)
                .useEntityCount((long) voucherIds.size()).build());
    }

    /**
     * Builds the same received-status patch that receivePaper writes, but as an
     * AccountVoucherEntity.
     */
    public AccountVoucherEntity getReceiveVoucher() {
        AccountVoucherEntity accountVoucher = new AccountVoucherEntity();
        accountVoucher.setStatus(VolumeStatus._1.getCode());
        accountVoucher.setSubmitUserId(UserInfoHolder.get().getId());
        accountVoucher.setSubmitUserName(UserInfoHolder.get().getUserName());
        accountVoucher.setSubmitTime(LocalDateTime.now());
        return accountVoucher;
    }

    @Override
    public AccountVoucherEntity getFilingVoucher(Long directoryId) {
        IAuthorizedUser user = UserInfoHolder.get();
        AccountVoucherEntity accountVoucher = new AccountVoucherEntity();
        CommonTools.setUpdatedFromAuthorizedUser(accountVoucher);
        accountVoucher.setFilingApplyUserId(user.getId());
        accountVoucher.setFilingApplyUserName(user.getUserName());
        accountVoucher.setFilingTime(DateUtil.nowLocalDateTime());
        accountVoucher.setStatus(VolumeStatus._2.getCode());
        accountVoucher.setDirectoryId(directoryId);
        accountVoucher.setExt(Maps.newHashMap());
        accountVoucher.getExt().put("voucherArchiveDirectory.id", directoryId);
        return accountVoucher;
    }

    @Override
    @OqsTransactional
    public void backElectronFiling(List<Long> voucherIds, String backReason) {
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(voucherIds), "要退回的凭证编号不能为空");
        List<AccountVoucher> accountVouchers = accountVoucherRepository.listByVoucherIds(voucherIds);
        ValidateUtils.checkNotEmpty(accountVouchers, "凭证Id无效");
        ValidateUtils.checkArgument(voucherIds.size() != accountVouchers.size(), "部分凭证Id无效");
        accountVouchers.forEach(v -> ValidateUtils.checkArgument(!BorrowSituation.NOT.getCode().equals(v.getBorrowSituation()), "档案:" + v.getArchiveNo() + "正在借阅中，不允许退回"));
        Map<VolumeStatus, List<AccountVoucher>> voucherMap = accountVouchers
                .stream()
                .collect(Collectors.groupingBy(voucher -> EnumUtil.fromCode(VolumeStatus.class, voucher.getStatus())));
        List<AccountVoucher> filingSuccessVouchers = voucherMap.get(VolumeStatus._2);
        if (CollectionUtils.isNotEmpty(filingSuccessVouchers)) {
            List<Long> filingSuccessIds = filingSuccessVouchers.stream().map(AccountVoucher::getId).collect(Collectors.toList());
            updateVoucherToReceive(new ElectFilingOperate(filingSuccessIds, ArchiveTags.BACK, backReason));
            // Directory usage is released per directory. For example, two filed vouchers in
            // directory 7 and one in directory 9 give {7:2, 9:1}. Vouchers that were only at _1
            // were never counted against a directory, so they are left out.
            applicationEventPublisher.publishEvent(DirectoryReceivedEvent.builder().unUseInfo(filingSuccessVouchers.stream().collect(Collectors.groupingBy(BaseVoucher::getDirectoryId, Collectors.counting()))).build());
        }
        List<AccountVoucher> filingVouchers = voucherMap.get(VolumeStatus._1);
        if (CollectionUtils.isNotEmpty(filingVouchers)) {
            List<Long> filingIds = filingVouchers.stream().map(AccountVoucher::getId).collect(Collectors.toList());
            updateVoucherToReceive(new ElectFilingOperate(filingIds, null, null));
        }
        // Sorting runs with the flag true for every voucher, using the voucher rows as they were
        // read before the updates above.
        accountVouchers.forEach(voucher -> SpringContextUtils.getBean(BillSortFacade.class).paperArchiveSorting(voucher.toOQSMap(), true));

        // All given ids return to signature status EncryptionStatus._0, which undoes the _1 set by
        // filing or submission.
        applicationEventPublisher.publishEvent(SignatureStatusEvent.builder()
                .voucherIds(voucherIds)
                .signatureStatus(EncryptionStatus._0.getCode())
                .build());
    }

    /**
     * Writes status VolumeStatus._0 and a directory ext value of "0" to every listed id. Tags and
     * return details are set only when a tag is supplied, and the filing-back flag, reason, time
     * and operator are recorded only for the BACK tag.
     */
    public void updateVoucherToReceive(ElectFilingOperate electFilingOperate) {
        AccountVoucherEntity accountVoucher = new AccountVoucherEntity();
        CommonTools.setUpdatedFromAuthorizedUser(accountVoucher);
        accountVoucher.setStatus(VolumeStatus._0.getCode());
        if (null != electFilingOperate.getArchiveTags()) {
            accountVoucher.setTags(CommonTools.addTag(electFilingOperate.getArchiveTags(), accountVoucher.getTags()));
            if (ArchiveTags.BACK.getCode().equals(electFilingOperate.getArchiveTags().getCode())) {
                accountVoucher.setFilingBackFlag(UniteYesNo._1.getCode());
                accountVoucher.setFilingBackReason(electFilingOperate.getBackReason());
                accountVoucher.setFilingBackTime(DateUtil.nowLocalDateTime());
                accountVoucher.setFilingBackOperater(UserInfoHolder.get().getOperaterName());
            }
        }
        accountVoucher.setExt(Maps.newHashMap());
        accountVoucher.getExt().put("voucherArchiveDirectory.id", "0");
        updateAccountVouchersSelective(electFilingOperate.getVoucherIds(), accountVoucher);
    }

    @Override
    public String submit(VoucherStatusAlter statusAlter) {
        ValidatorContext context = new ValidatorContext();
        EasyValidator.doValidate(submitStatusValidator, context, statusAlter);
        List<AccountVoucher> accountVouchers = context.get("accountVouchers");
        Map<Long, String> voucherMap = context.get("voucher");
        Set<Long> voucherIds = context.get("voucherIds");
        Set<String> errVoucherNos = context.get("errorVoucherNos");
        String error = CommonTools.join(errVoucherNos, ",") + "无挂接信息";
        AtomicInteger success = new AtomicInteger();
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(voucherIds), getSubmitError(success.get(), errVoucherNos.size(), error));
        // Failures start at the number of unlinked vouchers and grow with each update that returns
        // Left. For example, 5 ids passing, 1 failed update and 2 unlinked numbers give 4
        // successes and 3 failures.
        AtomicInteger failed = new AtomicInteger(errVoucherNos.size());
        StringBuilder errBuilder = new StringBuilder();
        List<Long> successVoucherIds = Lists.newArrayList();
        AccountVoucher accountVoucher = new AccountVoucher();
        accountVoucher.setStatus(VolumeStatus._1.getCode());
        accountVoucher.setSubmitUserId(UserInfoHolder.get().getId());
        accountVoucher.setSubmitUserName(UserInfoHolder.get().getUserName());
        accountVoucher.setSubmitTime(LocalDateTime.now());
        // Each update is independent: a failure appends "voucherNumber:error," to the message and
        // the loop goes on, so earlier successful updates stand.
        voucherIds.forEach(v -> {
            Either<String, Integer> either = entityServiceWrapper.updateById(EntityEnum.ACCOUNT_VOUCHER, v, CommonTools.toUltraManMap(accountVoucher));
            if (either.isLeft()) {
                errBuilder.append(voucherMap.get(v)).append(":").append(either.getLeft()).append(",");
                failed.getAndIncrement();
            } else {
                successVoucherIds.add(v);
                success.getAndIncrement();
            }
        });
        // The unlinked-voucher text is always appended, but getSubmitError shows the error part
        // only when the failure count is non-zero.
        errBuilder.append(error);
        VolumeSubmitRecord record = new VolumeSubmitRecord();
        CommonTools.setCreateFromAuthorizedUser(record);
        record.setSubmitName(record.getCreateUserName());
        // The submit record counts every voucher the validators returned, not only the ones
        // updated successfully.
        record.setVoucherCount(CommonTools.getLong(accountVouchers.size()));
        long logId = insertSubmitLog(record);
        log.info("voucher->凭证提交 voucherIds:{} 份数:{} logId:{}", statusAlter.getVoucherIds(), record.getVoucherCount(), logId);

        // Only successfully updated vouchers move to signature status EncryptionStatus._1.
        applicationEventPublisher.publishEvent(SignatureStatusEvent.builder()
                .voucherIds(successVoucherIds)
                .signatureStatus(EncryptionStatus._1.getCode())
                .build());
        return getSubmitError(success.get(), failed.get(), errBuilder.toString());
    }

    /**
     * Builds the user-facing summary from the success count; the failure count and reason are
     * appended only when failed is non-zero. For example, (3, 0, ...) yields just the success part
     * with 3.
     */
    private String getSubmitError(int success, int failed, String err) {
        return "本次接收成功" + success + "条" + (failed == 0 ? "" : "，接收失败" + failed + "条，失败原因:" + err);
    }

    @Override
    @OqsTransactional
    public Long back(VoucherStatusAlter statusAlter) {
        ValidatorContext context = new ValidatorContext();
        EasyValidator.doValidate(submitStatusValidator, ValidatorGroupEnum.TWO, context, statusAlter);
        List<AccountVoucher> accountVouchers = context.get("accountVouchers");

        AccountVoucher accountVoucher = new AccountVoucher();
        CommonTools.setUpdatedFromAuthorizedUser(accountVoucher);
        accountVoucher.setStatus(VoucherSubmitStatus._0.getCode());
        updateAccountVouchersSelective(statusAlter.getVoucherIds(), accountVoucher);
        log.info("voucher->凭证回退 voucherIds:{} 份数:{} logId:{}", statusAlter.getVoucherIds(), statusAlter.getVoucherIds(), accountVouchers.size());

        applicationEventPublisher.publishEvent(SignatureStatusEvent.builder()
                .voucherIds(statusAlter.getVoucherIds())
                .signatureStatus(EncryptionStatus._0.getCode())
                .build());
        return (long) accountVouchers.size();
    }

    @Override
    public void backPaperVoucher(List<Long> voucherIds) {
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(voucherIds), "要退回的凭证编号不能为空");
        List<AccountVoucher> accountVouchers = accountVoucherRepository.listByVoucherIds(voucherIds);
        ValidateUtils.checkNotEmpty(accountVouchers, "凭证Id无效");
        ValidateUtils.checkArgument(voucherIds.size() != accountVouchers.size(), "部分凭证Id无效");
        accountVouchers.forEach(v -> ValidateUtils.checkArgument(UniteYesNo._0.getCode().equals(v.getIsManualSort()), v.getArchiveNo() + "档案非人工整理，不支持拒收"));
        AccountVoucher accountVoucher = new AccountVoucher();
        CommonTools.setUpdatedFromAuthorizedUser(accountVoucher);
        accountVoucher.setTags(CommonTools.addTag(ArchiveTags.REJECT, accountVoucher.getTags()));
        accountVoucher.setStatus(VolumeStatus._5.getCode());
        updateAccountVouchersSelective(voucherIds, accountVoucher);
    }

    /**
     * Returns the id of the new submit record; Either.get throws when creation returned Left, so
     * submit fails instead of logging a missing id.
     */
    private Long insertSubmitLog(VolumeSubmitRecord record) {
        Either<String, Long> either = entityServiceWrapper.create(EntityEnum.VOLUME_SUBMIT_RECORD, CommonTools.toUltraManMap(record));
        return either.get();
    }

    @Override
    public Integer updateAccountVoucherSelective(Long id, AccountVoucher entity) {
        Either<String, Integer> either = entityServiceWrapper.updateById(EntityEnum.ACCOUNT_VOUCHER, id, CommonTools.toUltraManMap(entity));
        // get() throws on an update error, so a single-voucher update fails loudly. The list
        // variant below carries on past failed ids and reports their errors after the loop.
        return either.get();
    }

    @Override
    public Integer updateAccountVouchersSelective(List<Long> ids, AccountVoucher entity) {
        List<String> errors = Lists.newArrayList();
        int row = 0;
        for (Long id : ids) {
            Either<String, Integer> either = entityServiceWrapper.updateById(EntityEnum.ACCOUNT_VOUCHER, id, CommonTools.toUltraManMap(entity));
            if (either.isLeft()) {
                errors.add(either.getLeft());
                continue;
            }
            row += either.get();
        }
        ValidateUtils.checkArgument(CollectionUtils.isNotEmpty(errors), String.join(",", errors));
        return row;
    }

    @Override
    public List<Map<String, Object>> listVoucherItem(Long voucherId) {
        // The tenant of the current user is passed with the voucher id, so items are looked up
        // within that tenant.
        IAuthorizedUser user = UserInfoHolder.get();
        return voucherItemRepository.findVoucherItemById(voucherId, user.getTenantId());
    }

    @Override
    @Deprecated
    public String generateArchivesNo(String archiveTypeNo, Long companyId) {
        String orgCode = orgService.getOrgByCompanyId(companyId)
                .map(Org::getOrgCode)
                .orElseThrow(() -> new BusinessException(String.format("根据公司id:%s 未查询到组织", companyId)));

        String preArchiveNo = orgCode + archiveTypeNo + LocalDateTime.now().format(DateUtil.FORMATE_PATTERN_YYYYMMDD);

        String key = "ArchivesNo:" + preArchiveNo;
        return preArchiveNo + redisService.getIncrementNumDays(key, 5);
    }

    @Override
    public List<BaseVoucher> listVoucherByInvoiceId(List<Long> invoiceIds) {
        List<ArchiveIndex> archiveIndexList = relationRepository.findArchiveIndex(invoiceIds, ArchivesTypeEnum.TICKET_INVOICE.getValue());
        if (CollectionUtils.isEmpty(archiveIndexList)) {
            return ListUtils.EMPTY_LIST;
        }
        // Several invoices can point at one voucher, so voucher ids are de-duplicated before the
        // lookup.
        List<Long> voucherIds = archiveIndexList.stream().map(ArchiveIndex::getVoucherId).distinct().collect(Collectors.toList());
        accountVoucherRepository.listByVoucherIds(voucherIds);
        // The type code is replaced by its description in the returned vouchers; a virtual archive has no type.
        return accountVoucherRepository.listByVoucherIds(voucherIds).stream().map(x -> x.setType(Optional.ofNullable(VoucherType.fromCode(x.getType())).map(VoucherType::getDesc).orElse(null))).collect(Collectors.toList());
    }

    @Override
    public HashMap<Object, Object> queryVoucherAndBillDetail(String entityType, Long entryId) {
        // The image URL is put in first and the archive fields after, so an archive column named
        // img_url would replace it.
        HashMap<Object, Object> objectObjectHashMap = Maps.newHashMapWithExpectedSize(16);
        String imgUrl = getImgUrl(entryId, entityType);
        objectObjectHashMap.put("img_url", imgUrl);
        objectObjectHashMap.putAll(commonRepository.findOneArchive(entryId, entityType));
        return objectObjectHashMap;
    }

    @Override
    protected ArchivesTypeEnum typeEnum() {
        return ArchivesTypeEnum.VOUCHER;
    }

    @Override
    public Map<String, Object> archivesBusinessFilter(Map<String, Object> archiveMap) {
        return archiveMap;
    }

    /**
     * Spring injects all eleven collaborators here; the validator list collects every bean of the
     * matching Validator type.
     */
    public VoucherServiceImpl(ImageRepository imageRepository, RelationRepository relationRepository, AccountVoucherRepository accountVoucherRepository, CommonRepository commonRepository, EntityServiceWrapper entityServiceWrapper, List<Validator<VoucherStatusAlter, ? extends ValidatorResult>> submitStatusValidator, VoucherItemRepository voucherItemRepository, OrgService orgService, RedisService redisService, ApplicationEventPublisher applicationEventPublisher, UserService userService) {
        this.imageRepository = imageRepository;
        this.relationRepository = relationRepository;
        this.accountVoucherRepository = accountVoucherRepository;
        this.commonRepository = commonRepository;
        this.entityServiceWrapper = entityServiceWrapper;
        this.submitStatusValidator = submitStatusValidator;
        this.voucherItemRepository = voucherItemRepository;
        this.orgService = orgService;
        this.redisService = redisService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.userService = userService;
    }
}
