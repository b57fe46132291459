/*
 * Manages borrowing of archive records: it records borrow applications, grants and revokes
 * archives for them, registers the lending and return of paper copies, and keeps the application,
 * its borrow-resource rows and the archives' own borrow situation in step. Each write workflow
 * first runs its injected validator list, which fills a ValidatorContext that the workflow then
 * reads by key, so validation must come before the rest of the method. Applications,
 * borrow-resource rows and operation logs are stored through EntityServiceWrapper, with queries
 * built by RequestBuilder and results carried as field maps or vavr Either values. Status changes
 * spread to joined archives through GeneralStatusManageService and RelationRepository, and changes
 * to volume stock per directory are announced with DirectoryReceivedEvent.
 */
package com.calnelor.elephant.archives.core.business.use.context.service.impl;

import static com.calnelor.elephant.archives.core.business.enums.EntityEnum.BORROW_APPLY_INFO;
import static com.calnelor.elephant.archives.core.business.enums.EntityEnum.BORROW_RESOURCE;
import static com.calnelor.elephant.archives.core.business.util.CommonTools.getInteger;
import static com.calnelor.elephant.archives.core.business.util.CommonTools.getLong;
import static com.calnelor.elephant.archives.core.business.util.CommonTools.getString;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.google.api.client.util.Lists;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowCancelResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowMaterialRecordEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherArchiveIndexEntity;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherHelp;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherNode;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.BorrowOperateLogTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.infrastructure.CommonHelper;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserService;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.ArchiveBorrow;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.general.GeneralResourceChange;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.general.ResourceBorrowStatus;
import com.calnelor.elephant.archives.core.business.management.context.event.DirectoryReceivedEvent;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.CommonRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveContext;
import com.calnelor.elephant.archives.core.business.management.context.service.GeneralStatusManageService;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.use.context.domain.aggregate.BorrowAggregate;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.validation.EasyValidator;
import com.calnelor.elephant.archives.core.business.validation.Validator;
import com.calnelor.elephant.archives.core.business.validation.ValidatorContext;
import com.calnelor.elephant.archives.core.business.validation.ValidatorGroupEnum;
import com.calnelor.elephant.archives.core.business.validation.ValidatorResult;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephantarchives.dict.ApplyStatus;
import com.calnelor.elephantarchives.dict.BorrowChannel;
import com.calnelor.elephantarchives.dict.BorrowResourceStatus;
import com.calnelor.elephantarchives.dict.BorrowScope;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.dict.OutboundType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;
import com.calnelor.elephantarchives.entity.BorrowOperateLog;
import com.calnelor.elephantarchives.entity.BorrowResource;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Conditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import io.vavr.control.Either;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Spring builds this service through the constructor at the end, which fills every final field,
 * including the three validator lists.
 */
@Service
public class BorrowServiceImpl implements BorrowService {

    private static final Logger log = LoggerFactory.getLogger(BorrowServiceImpl.class);


    /**
     * Moves volumes out of and back into the warehouse during paper lending and return, and
     * reloads volumes so they can be grouped by directory.
     */
    private final VolumeService volumeService;

    /**
     * Used only to delete an application's delayed-task key once a cancellation leaves it with no
     * electronic grant.
     */
    private final RedisService redisService;

    /**
     * Picks the archive service for an ArchivesTypeEnum, so an archive of any type can be loaded
     * as a field map by its id.
     */
    private final ArchiveContext archiveContext;

    /**
     * Single gateway for reading, counting, creating, updating and deleting applications,
     * borrow-resource rows and operation logs; its write calls return Either with an error message
     * on the left.
     */
    private final EntityServiceWrapper entityService;

    /**
     * Lists the vouchers filed under a volume and loads a voucher to learn which volume it belongs
     * to.
     */
    private final AccountVoucherRepository accountVoucherRepository;

    /**
     * Computes the voucher and attachment nodes whose borrow situation changes and the volumes
     * affected, and persists both.
     */
    private final RelationRepository relationRepository;

    private final UserService userService;

    /**
     * Spreads lend and revert changes from a borrowed archive to the archives joined to it.
     */
    private final GeneralStatusManageService generalStatusManageService;

    /**
     * Publishes the granted event built by the aggregate and the directory events that adjust
     * volume stock counts.
     */
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Loads an archive of any type as a field map for the resource-number lookup.
     */
    private final CommonRepository commonRepository;

    /**
     * Run before granting; the grant then reads "borrowApply" and "archiveMap" from the shared
     * context, so these validators are expected to put both there.
     */
    private final List<Validator<BorrowGrantResourceEntity, ? extends ValidatorResult>> grantValidators;

    /**
     * Run before cancelling; the cancel then reads "cancelResources", the borrow-resource rows to
     * remove, from the shared context.
     */
    private final List<Validator<BorrowCancelResourceEntity, ? extends ValidatorResult>> cancelGrantValidators;


    /**
     * Shared by lending and return registration, which select group ONE and group TWO; lending
     * then reads "volumeMap" and return reads "applyInfo" from the context.
     */
    private final List<Validator<BorrowMaterialRecordEntity, ? extends ValidatorResult>> materialRegistrationValidators;

    /**
     * Receives an application from the OA channel: the borrower is resolved from user code and
     * tenant, the entity is overwritten with the user's id, name and tenant, a creation time, the
     * NOT borrow situation and the OA channel, and then stored. An unknown user yields a Left
     * message and nothing is stored.
     */
    @Override
    public Either<String, Long> receiveBorrowApply(BorrowApplyEntity applyEntity) {
        // 借阅申请信息
        UserDto userDto = userService.getUser(applyEntity.getBorrowUserCode(), applyEntity.getTenantId());
        if (null == userDto) {
            return Either.left("用户信息不存在或查询异常");
        }

        Set<Org> currentOrgSet = userService.getUserOrg(userDto.getTenantId(), userDto.getId());
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(currentOrgSet), "未获取到用户:" + userDto.getId() + "所属组织");
        // The organisation is the first element of the user's org set; with several orgs the
        // choice follows the set's iteration order, and if none is present the entity's org id is
        // left as the caller set it.
        Optional<Long> curOrgIdOptional = currentOrgSet.stream().map(Org::getOrgId).findFirst();
        curOrgIdOptional.ifPresent(applyEntity::setOrgId);

        // The duration is derived from the requested start and end times by DateUtil.diff, so the
        // caller must supply both.
        applyEntity.setBorrowDuration(DateUtil.diff(applyEntity.getApplyStartTime(), applyEntity.getApplyEndTime()));
        applyEntity.setBorrowSituation(BorrowSituation.NOT.getCode());
        applyEntity.setBorrowUserId(userDto.getId());
        applyEntity.setBorrowUsername(userDto.getUserName());
        // Tenant id and code are replaced by those of the user record, so the stored application
        // follows the tenant the user service reports.
        applyEntity.setTenantId(userDto.getTenantId());
        applyEntity.setTenantCode(userDto.getTenantCode());
        applyEntity.setCreateUserId(userDto.getId());
        applyEntity.setCreateTime(LocalDateTime.now());
        applyEntity.setChannel(BorrowChannel.OA.getCode());
        Either<String, Long> either = insertBorrowApply(applyEntity);
        // A failed create is logged with id 0; the Either itself is returned unchanged so the
        // caller still receives the error message.
        Long borrowId = either.isLeft() ? 0L : either.get();
        log.info("borrow->接收借阅申请 借阅申请Id:{} 用户:{} {} 组织:{}", borrowId, applyEntity.getCreateUserId(), applyEntity.getCreateUserName(), applyEntity.getOrgId());

        return either;
    }

    /**
     * Looks up one application by approval business key with no tenant condition and returns its
     * raw field map.
     */
    @Override
    public Map<String, Object> getBorrowApply(String approvalBusinessKey) {
        RequestBuilder builder = new RequestBuilder().field("approval_business_key", ConditionOp.eq, approvalBusinessKey);
        return entityService.findByConditionByOne(entityService.getEntityClass("borrowApplyInfo"), builder.build());
    }

    /**
     * Finds one application by flow number within a tenant; the tenant condition keeps equal flow
     * numbers of different tenants apart.
     */
    @Override
    public Map<String, Object> getBorrowApply(String flowNo, Long tenantId) {
        RequestBuilder builder = new RequestBuilder().field("flow_no", ConditionOp.eq, flowNo).field("tenant_id", ConditionOp.eq, tenantId);
        return entityService.findByConditionByOne(entityService.getEntityClass("borrowApplyInfo"), builder.build());
    }

    /**
     * Loads an application by id, narrowed to the given organisations only when the set is
     * non-empty; a null or empty set applies no organisation filter.
     */
    @Override
    public Map<String, Object> getBorrowApply(Long borrowId, Set<Long> orgIds) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, borrowId);
        if (CollectionUtils.isNotEmpty(orgIds)) {
            builder.field("org_id", ConditionOp.in, orgIds);
        }
        return entityService.findOneByCondition(EntityEnum.BORROW_APPLY_INFO, builder.build());
    }

    /**
     * Same id lookup without an organisation filter, converted into a BorrowApplyInfo by
     * fromOQSMap.
     */
    @Override
    public BorrowApplyInfo getBorrowApply(Long borrowId) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, borrowId);

        return entityService.findOneByCondition(EntityEnum.BORROW_APPLY_INFO, builder.build(), BorrowApplyInfo::fromOQSMap);
    }

    /**
     * A null examine status drops the approval status condition, so any application with the flow
     * number matches.
     */
    @Override
    public Map<String, Object> getBorrowApplyByFlowNo(String flowNo, ExamineStatus examineStatus) {
        RequestBuilder builder = new RequestBuilder().field("flow_no", ConditionOp.eq, flowNo);
        if (null != examineStatus) {
            builder.field("approval_status", ConditionOp.eq, examineStatus.getCode());
        }
        return entityService.findByConditionByOne(entityService.getEntityClass("borrowApplyInfo"), builder.build());
    }

    /**
     * Business-key counterpart of the flow-number lookup, with the same optional approval status
     * filter.
     */
    @Override
    public Map<String, Object> getBorrowApplyByBusinessKey(String businessKey, ExamineStatus examineStatus) {
        RequestBuilder builder = new RequestBuilder().field("approval_business_key", ConditionOp.eq, businessKey);
        if (null != examineStatus) {
            builder.field("approval_status", ConditionOp.eq, examineStatus.getCode());
        }
        return entityService.findByConditionByOne(entityService.getEntityClass("borrowApplyInfo"), builder.build());
    }

    /**
     * The entity is flattened into a field map by CommonTools.toUltraManMap; the Right holds the
     * id of the new application.
     */
    @Override
    public Either<String, Long> insertBorrowApply(BorrowApplyEntity borrowApplyEntity) {
        return entityService.create(BORROW_APPLY_INFO, CommonTools.toUltraManMap(borrowApplyEntity));
    }

    /**
     * Callers in this class build a fresh BorrowApplyEntity, set only the fields to change and
     * pass it here with the application id.
     */
    @Override
    public Either<String, Integer> updateBorrowApplySelectiveWithEither(Long borrowId, BorrowApplyEntity entity) {
        return entityService.updateById(entityService.getEntityClass("borrowApplyInfo"), borrowId, CommonTools.toUltraManMap(entity));
    }

    /**
     * Unwraps the Either: a Left message is handed to ValidateUtils.throwMessage, otherwise the
     * number of updated rows is returned.
     */
    @Override
    public Integer updateBorrowApplySelective(Long borrowId, BorrowApplyEntity entity) {
        Either<String, Integer> either = updateBorrowApplySelectiveWithEither(borrowId, entity);
        if (either.isLeft()) {
            ValidateUtils.throwMessage(either.getLeft());
        }
        return either.get();
    }

    @Override
    @OqsTransactional
    public void grantBorrowApply(BorrowGrantResourceEntity request) {
        ValidatorContext context = new ValidatorContext();
        EasyValidator.doValidate(grantValidators, context, request);

        // The aggregate is built from the application map and the type-grouped archives the
        // validators placed in the context, so this line depends on doValidate having run first.
        BorrowAggregate borrowAggregate = new BorrowAggregate(request.getElectronic(), request.getBorrowAttribute(), BorrowApplyEntity.fromOQSMap(context.get("borrowApply")), context.get("archiveMap"));
        for (Map.Entry<ArchivesTypeEnum, List<Map<String, Object>>> entry : borrowAggregate.getArchiveMap().entrySet()) {
            ArchivesTypeEnum type = entry.getKey();
            for (Map<String, Object> map : entry.getValue()) {
                String borrowSituation = getString(map.get("borrow_situation"));
                String materialSituation = getString(map.get("material_situation"));
                // Blank situation strings become null instead of being passed to fromCode, so
                // archives with no recorded situation do not reach the enum lookup.
                Archive archive = new Archive(getLong(map.get("id")), type, StringUtils.isBlank(borrowSituation) ? null : BorrowSituation.fromCode(borrowSituation), StringUtils.isBlank(materialSituation) ? null : MaterialSituation.fromCode(materialSituation));
                // The lookup matches application, resource id and type, the electronic or paper
                // scope of the request and, when present, the material situation; repeating a
                // grant for the same archive and scope therefore updates its row rather than
                // adding a second one.
                BorrowResource sourceRelation = getBorrowResource(request.getBorrowId(),
                        archive, request.getElectronic());

                // The new row content is built by the aggregate from the existing row, the
                // request, the type and the archive's field map.
                BorrowResourceEntity resourceEntity = borrowAggregate.buildBorrowResource(sourceRelation, request, type, map);
                if (null != sourceRelation) {
                    log.info("borrow->档案授权 借阅申请Id:{} 档案:{} {} {} 已存在授权记录", request.getBorrowId(), archive.getId(), archive.getType(), archive.getMaterialSituation());
                    resourceEntity.setUpdateTime(LocalDateTime.now());
                    // The update targets the existing row by its own id only.
                    updateBorrowResourceBySelective(new RequestBuilder().field("id", ConditionOp.eq, sourceRelation.getId()).build(), resourceEntity);
                } else {
                    Long resourceId = insertBorrowResource(resourceEntity);
                    log.info("borrow->档案授权 借阅申请编号(borrowId):{} 档案:{} {} {} 关系编号(resourceId):{} 授权成功", request.getBorrowId(), archive.getId(), archive.getType(), archive.getMaterialSituation(), resourceId);
                }
                // Every archive is added to the aggregate whether its row was inserted or updated,
                // so the rebuilt application and the event cover the whole requested set.
                borrowAggregate.addArchives(archive);
            }
        }
        // The application is updated only after all resource rows are written; a failed update
        // throws through updateBorrowApplySelective.
        updateBorrowApplySelective(request.getBorrowId(), borrowAggregate.rebuildBorrowApply(request));
        eventPublisher.publishEvent(borrowAggregate.buildGrantedEvent());
    }

    @Override
    @OqsTransactional
    public void cancelBorrowApply(BorrowCancelResourceEntity borrowResourceCancel) {

        ValidatorContext context = new ValidatorContext();
        EasyValidator.doValidate(cancelGrantValidators, context, borrowResourceCancel);
        // The caller's identity is taken from UserInfoHolder for the operation log written at the
        // end.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        List<Map<String, Object>> cancelResources = context.get("cancelResources");
        // The application id comes from the first row to cancel; an empty list makes it null.
        Optional<Long> borrowIdOptional = cancelResources.stream()
                .map(br -> getLong(br.get("borrow_id"))).findFirst();
        Long borrowId = borrowIdOptional.orElse(null);

        List<BorrowResource> borrowResources = listBorrowResources(borrowId);
        // Counts the electronic-scope rows that survive, those whose ids are not being cancelled.
        // Example: electronic rows 1, 2 and 3 with cancelled ids {2, 3} give 1, so the delay key
        // is kept; cancelling {1, 2, 3} gives 0 and the key is deleted. It is taken before any
        // delete, from the full list.
        long countEleResource = borrowResources.stream()
                .filter(b -> StringUtils.contains(b.getBorrowScope(), BorrowScope.ELECTRONIC.getCode()))
                .filter(b -> !borrowResourceCancel.getIds().contains(b.getId())).count();


        BorrowApplyEntity updateEntity = new BorrowApplyEntity();
        // The application's current archives are loaded into a fresh entity, which also collects
        // the field changes written later.
        List<Archive> applyArchives = updateEntity.loadArchives(borrowId).getArchives();
        for (Map<String, Object> map : cancelResources) {
            Long borrowResourceId = getLong(map.get("id"));
            // An archive leaves the list only when both its id and its type match the cancelled
            // row, so an archive of another type with the same id stays.
            applyArchives.removeIf(a -> a.getId().equals(getLong(map.get("resource_id"))) && a.getType().isValueEquals(getInteger(map.get("resource_type"))));
            deleteBorrowResource(borrowResourceId);

            log.info("borrow->取消档案授权 借阅申请Id:{} 关系Id:{}", borrowId, borrowResourceId);
        }

        // Counted after the deletes, so zero means every grant of the application is gone; the
        // status then returns to ApplyStatus._0 and the authorised user name and types are blanked
        // with empty strings.
        int resourceCount = countBorrowResource(borrowId);
        if (resourceCount == 0) {
            updateEntity.setStatus(ApplyStatus._0.getCode());
            updateEntity.setAuthUsername("");
            updateEntity.setAuthTypes("");
        }
        // The borrow situation is derived from the archives still listed, which is why the removal
        // loop has to run first.
        updateEntity.setBorrowSituationWithArchives(applyArchives);
        updateBorrowApplySelective(borrowId, updateEntity);


        // Cancelled rows are regrouped by archive type as Archive values built from resource_id
        // and resource_type.
        Map<ArchivesTypeEnum, List<Archive>> archiveMap = Maps.newHashMap();
        cancelResources.forEach(b -> {
            ArchivesTypeEnum archivesTypeEnum = EnumUtil.fromValue(ArchivesTypeEnum.class, getInteger(b.get("resource_type")));
            Archive archive = new Archive(getLong(b.get("resource_id")), archivesTypeEnum.getValue());
            archiveMap.computeIfAbsent(archivesTypeEnum, k -> Lists.newArrayList());
            archiveMap.get(archivesTypeEnum).add(archive);
        });
        // Vouchers still lent under another application are removed from this map in place, so the
        // electronic revert below leaves them untouched.
        removeInBorrowedArchive(borrowId, archiveMap);
        generalStatusManageService.updateJoinResources(GeneralResourceChange.buildRevertElectronic(archiveMap));

        BorrowOperateLog operateLog = new BorrowOperateLog();
        // Creator fields come from the authenticated user; the file count in the content is the
        // number of ids requested.
        CommonTools.setCreateFromAuthorizedUser(operateLog);
        operateLog.setUserCode(authorizedUser.getUserCode());
        operateLog.setType(BorrowOperateLogTypeEnum.CANCEL_GRANT.getValue().toString());
        String content = "借阅申请编号:" + borrowId + " 文件数量:" + borrowResourceCancel.getIds().size();
        operateLog.setContent(content);
        insertBorrowOperateLog(operateLog);

        // Uses the count of surviving electronic rows taken before the deletes.
        if (countEleResource == 0L) {
            redisService.delete(CommonHelper.getDelayId(borrowId));
        }

    }


    @Override
    @OqsTransactional
    public void materialRegistration(BorrowMaterialRecordEntity recordEntity) {


        ValidatorContext context = new ValidatorContext();
        // Only validators of group ONE run; they are expected to put "volumeMap" into the context
        // for the volume step below.
        EasyValidator.doValidate(materialRegistrationValidators, ValidatorGroupEnum.ONE, context, recordEntity);

        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // This timestamp is used for the application only; the resource rows take their own now()
        // inside updateBorrowResourceBorrowStatus.
        LocalDateTime borrowTime = LocalDateTime.now();
        Long borrowId = recordEntity.getBorrowId();

        // 借出并更新
        // 借阅授权表更新
        int rows = updateBorrowResourceBorrowStatus(borrowId, recordEntity.getArchives(), BorrowScope.PAPER);
        // The count logged is the total of rows updated across all archive types.
        log.info("borrow->实物借出登记 申请单和授权关系表更新 申请单编号:{} 条数:{} ", borrowId, rows);

        BorrowApplyEntity updateEntity = new BorrowApplyEntity();
        updateEntity.setBorrowTime(borrowTime);
        updateEntity.setBorrowLendUsername(authorizedUser.getUserName());
        // 是否已全部借出
        int countNotBorrow = countNotPaperBorrowExcludeResourceIds(borrowId, recordEntity.getArchives()
                .stream().map(Archive::getId).collect(Collectors.toSet()));
        // Counts this application's paper rows still at status _1, leaving out the archives
        // registered now. Example: four paper rows at _1 with two registered leaves 2, so PART;
        // registering all four leaves 0, so ALL.
        if (countNotBorrow == 0) {
            updateEntity.setBorrowSituation(BorrowSituation.ALL.getCode());
        } else {
            updateEntity.setBorrowSituation(BorrowSituation.PART.getCode());
        }
        rows = updateBorrowApplySelective(borrowId, updateEntity);
        log.info("borrow->实物借出登记 申请单更新 申请单编号:{} 条数:{} ", borrowId, rows);

        // The archives grouped by type drive the lent-paper change on joined archives.
        Map<ArchivesTypeEnum, List<Archive>> archiveMap = recordEntity.getArchives().stream().collect(Collectors.groupingBy(Archive::getType));
        generalStatusManageService.updateJoinResources(GeneralResourceChange.buildLendPaper(archiveMap));

        // Maps a directory id to the volumes under it being lent; it is used only when at least
        // one registered archive is a volume.
        Map<Long, List<Volume>> volumeMap = context.get("volumeMap", Map.class);
        List<Long> volumeIds = recordEntity.getArchives().stream().filter(a -> ArchivesTypeEnum.VOLUME.equals(a.getType())).map(Archive::getId).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(volumeIds)) {
            volumeService.volumeOutOfWarehouse(volumeIds, OutboundType.BORROW);
            // 更新分册出库 归档已领用统计
            volumeMap.forEach((directoryId, volumes) -> {
                // One event per directory carries, as unUseInfo, the directory id and how many of
                // its volumes left the warehouse; directory 7 with three volumes gives {7: 3}.
                Map<Long, Long> unUseInfo = Maps.newHashMap();
                unUseInfo.put(directoryId, CommonTools.getLong(volumes.size()));
                eventPublisher.publishEvent(DirectoryReceivedEvent.builder()
                        .unUseInfo(unUseInfo)
                        .build());
            });
        }

        // 记录操作日志
        BorrowOperateLog operateLog = new BorrowOperateLog();
        // Creator fields come from the authenticated user, the type is BORROW_REGISTER and the
        // file count is the number of archives registered.
        CommonTools.setCreateFromAuthorizedUser(operateLog);
        operateLog.setUserCode(authorizedUser.getUserCode());
        operateLog.setType(BorrowOperateLogTypeEnum.BORROW_REGISTER.getValue().toString());
        String content = "借阅申请编号:" + borrowId + " 借出登记文件数量:" + recordEntity.getArchives().size();
        operateLog.setContent(content);
        operateLog.setCreateTime(LocalDateTime.now());
        insertBorrowOperateLog(operateLog);

    }

    @Override
    @OqsTransactional
    public void materialBackRegistration(BorrowMaterialRecordEntity recordEntity) {

        ValidatorContext context = new ValidatorContext();

        // Only validators of group TWO run; they supply the application map read below under
        // "applyInfo".
        EasyValidator.doValidate(materialRegistrationValidators, ValidatorGroupEnum.TWO, context, recordEntity);

        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        LocalDateTime returnTime = LocalDateTime.now();
        Long borrowId = recordEntity.getBorrowId();
        // 归还并更新
        Map<String, Object> borrowApply = (Map<String, Object>) context.get("applyInfo");
        // The end time is read as a number and compared with the return time converted to epoch
        // milliseconds.
        Long applyEndTime = getLong(borrowApply.get("apply_end_time"));
        updateBorrowResourceReturnStatus(recordEntity.getBorrowId(), recordEntity.getArchives(), BorrowScope.PAPER);
        // 更新逾期状态
        BorrowApplyEntity updateEntity = new BorrowApplyEntity();
        updateEntity.setReturnTime(returnTime);
        // The flag is _1 only when the return is strictly later than the end time: an end of 1,000
        // ms and a return at 1,500 ms give _1, a return at exactly 1,000 ms gives _0.
        updateEntity.setOverdueFlag(DateUtil.asTimeMils(returnTime) > applyEndTime ? UniteYesNo._1.getCode() : UniteYesNo._0.getCode());
        // 是否已全部归还
        int countNotBack = countNotBackVolumeExcludeResourceIds(borrowId, recordEntity.getArchives()
                .stream().map(Archive::getId).collect(Collectors.toSet()));
        // Only volume rows count here: those of this application not yet at status _3, leaving out
        // the archives returned now. None left gives ALL_BACK and any left gives PART.
        if (countNotBack == 0) {
            updateEntity.setBorrowSituation(BorrowSituation.ALL_BACK.getCode());
        } else {
            updateEntity.setBorrowSituation(BorrowSituation.PART.getCode());
        }
        updateBorrowApplySelective(recordEntity.getBorrowId(), updateEntity);

        Map<ArchivesTypeEnum, List<Archive>> archiveMap = recordEntity.getArchives().stream().collect(Collectors.groupingBy(Archive::getType));
        generalStatusManageService.updateJoinResources(GeneralResourceChange.buildRevertPaper(archiveMap));

        // Only volume archives go back into the warehouse; other types skip this block.
        List<Long> volumeIds = recordEntity.getArchives().stream().filter(a -> ArchivesTypeEnum.VOLUME.equals(a.getType())).map(Archive::getId).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(volumeIds)) {
            volumeService.volumeReStorageWarehouse(volumeIds);
            // 分册重新入库 更新归档领用统计
            List<Volume> volumeList = volumeService.listVolumes(volumeIds);
            if (CollectionUtils.isNotEmpty(volumeList)) {
                Map<Long, List<Volume>> volumeMap = volumeList.stream().collect(Collectors.groupingBy(Volume::getDirectoryId));
                volumeMap.forEach((directoryId, volumes) -> {
                    eventPublisher.publishEvent(DirectoryReceivedEvent.builder()
                            .useDirectoryId(directoryId)
                            .useEntityCount(CommonTools.getLong(volumes.size()))
                            .build());
                });
            }
        }

        //操作日志
        BorrowOperateLog operateLog = new BorrowOperateLog();
        // Creator fields come from the authenticated user, the type is BACK_REGISTER and the file
        // count is the number of archives returned.
        CommonTools.setCreateFromAuthorizedUser(operateLog);
        operateLog.setUserCode(authorizedUser.getUserCode());
        operateLog.setType(BorrowOperateLogTypeEnum.BACK_REGISTER.getValue().toString());
        String content = "借阅申请编号:" + recordEntity.getBorrowId() + " 归还登记文件数量:" + recordEntity.getArchives().size();
        operateLog.setContent(content);
        operateLog.setCreateTime(LocalDateTime.now());
        insertBorrowOperateLog(operateLog);
    }

    /**
     * Counts this application's rows for one archive that are at status _2; the material situation
     * narrows the count only when the archive has one.
     */
    @Override
    public Integer countBorrowedByBorrowId(Long borrowId, Archive archive) {
        RequestBuilder builder = new RequestBuilder()
                .field("borrow_id", ConditionOp.eq, borrowId)
                .field("resource_id", ConditionOp.eq, archive.getId())
                .field("resource_type", ConditionOp.eq, archive.getType().getValue())
                .field("resource_status", ConditionOp.eq, BorrowResourceStatus._2.getCode());
        if (null != archive.getMaterialSituation()) {
            builder.field("material_situation", ConditionOp.eq, archive.getMaterialSituation().getCode());
        }
        return entityService.countByEntityEnum(BORROW_RESOURCE, builder.build());
    }


    /**
     * Same match as above without a status condition, so a row in any grant state counts.
     */
    @Override
    public Integer countBorrowResource(Long borrowId, Archive archive) {
        RequestBuilder builder = new RequestBuilder()
                .field("borrow_id", ConditionOp.eq, borrowId)
                .field("resource_id", ConditionOp.eq, archive.getId())
                .field("resource_type", ConditionOp.eq, archive.getType().getValue());
        if (null != archive.getMaterialSituation()) {
            builder.field("material_situation", ConditionOp.eq, archive.getMaterialSituation().getCode());
        }
        return entityService.countByEntityEnum(BORROW_RESOURCE, builder.build());
    }

    /**
     * Counts every row of an application whatever its type, scope or status; cancellation uses a
     * zero result to reset the application.
     */
    @Override
    public Integer countBorrowResource(Long borrowId) {

        ConditionQueryRequest request = new RequestBuilder()
                .field("borrow_id", ConditionOp.eq, borrowId)
                .build();
        return entityService.count(entityService.getEntityClass("borrowResource"), request);
    }

    /**
     * Stamps the update time on the caller's entity, which is changed, and updates every row of
     * the application for that archive across all scopes and material situations.
     */
    @Override
    public Integer updateBorrowResourceByBorrowIdAndArchive(Long borrowId, Archive archive, BorrowResourceEntity updateEntity) {
        updateEntity.setUpdateTime(LocalDateTime.now());
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("borrow_id", ConditionOp.eq, borrowId)
                .field("resource_id", ConditionOp.eq, archive.getId())
                .field("resource_type", ConditionOp.eq, archive.getType().getValue())
                .build();
        return updateBorrowResourceBySelective(queryRequest, updateEntity);
    }

    /**
     * Builds one update holding the updating user, current update and borrow times and status _2,
     * then applies it to the archives' rows in the given scope.
     */
    @Override
    public Integer updateBorrowResourceBorrowStatus(Long borrowId, List<Archive> archives, BorrowScope borrowScope) {

        BorrowResourceEntity updateEntity = new BorrowResourceEntity();
        CommonTools.setUpdatedFromAuthorizedUser(updateEntity);
        updateEntity.setUpdateTime(LocalDateTime.now());
        updateEntity.setBorrowTime(LocalDateTime.now());
        updateEntity.setResourceStatus(BorrowResourceStatus._2.getCode());

        return updateBorrowResourceByArchives(borrowId, archives, borrowScope, updateEntity);
    }

    /**
     * Return counterpart: the same pattern with a return time and status _3.
     */
    @Override
    public Integer updateBorrowResourceReturnStatus(Long borrowId, List<Archive> archives, BorrowScope borrowScope) {

        BorrowResourceEntity updateEntity = new BorrowResourceEntity();
        CommonTools.setUpdatedFromAuthorizedUser(updateEntity);
        updateEntity.setUpdateTime(LocalDateTime.now());
        updateEntity.setReturnTime(LocalDateTime.now());
        updateEntity.setResourceStatus(BorrowResourceStatus._3.getCode());

        return updateBorrowResourceByArchives(borrowId, archives, borrowScope, updateEntity);
    }

    /**
     * Groups archives by type and issues one conditional update per type, matching that type's
     * ids, the application and the scope, and sums the affected rows. Example: two vouchers and
     * one volume give two updates, say 2 + 1 = 3 rows; an empty list gives 0 without any query.
     */
    private Integer updateBorrowResourceByArchives(Long borrowId, List<Archive> archives, BorrowScope borrowScope, BorrowResourceEntity updateEntity) {
        int rows = 0;
        Map<ArchivesTypeEnum, List<Archive>> typeMap = archives.stream().collect(Collectors.groupingBy(Archive::getType));
        for (Map.Entry<ArchivesTypeEnum, List<Archive>> entry : typeMap.entrySet()) {
            ConditionQueryRequest queryRequest = new RequestBuilder()
                    .field("borrow_id", ConditionOp.eq, borrowId)
                    .field("resource_id", ConditionOp.in, entry.getValue().stream().map(Archive::getId).collect(Collectors.toSet()))
                    .field("resource_type", ConditionOp.eq, entry.getKey().getValue())
                    .field("borrow_scope", ConditionOp.eq, borrowScope.getCode())
                    .build();
            rows += updateBorrowResourceBySelective(queryRequest, updateEntity);
        }
        return rows;
    }

    @Override
    public Integer updateBorrowResourceBySelective(ConditionQueryRequest queryRequest, BorrowResourceEntity entity) {
        Either<String, Integer> either = entityService.updateByCondition(entityService.getEntityClass("borrowResource"), queryRequest, CommonTools.toUltraManMap(entity));
        return either.get();
    }


    /**
     * Finds the single row for an archive within an application and scope, where electronic
     * selects ELECTRONIC and otherwise PAPER; the grant treats a null result as no existing row.
     */
    public BorrowResource getBorrowResource(Long borrowId, Archive archive, boolean electronic) {

        RequestBuilder builder = new RequestBuilder()
                .field("borrow_id", ConditionOp.eq, borrowId)
                .field("resource_id", ConditionOp.eq, archive.getId())
                .field("resource_type", ConditionOp.eq, archive.getType().getValue())
                .field("borrow_scope", ConditionOp.eq, electronic ? BorrowScope.ELECTRONIC.getCode() : BorrowScope.PAPER.getCode());
        if (null != archive.getMaterialSituation()) {
            builder.field("material_situation", ConditionOp.eq, archive.getMaterialSituation().getCode());
        }
        return entityService.findOneByCondition(BORROW_RESOURCE, builder.build(), BorrowResource::fromOQSMap);
    }

    /**
     * A Left from findOne becomes a runtime exception through hutool's ExceptionUtil.wrapRuntime;
     * the found map is converted with ToMapConverter.
     */
    @Override
    public BorrowResourceEntity getBorrowResource(Long id) {
        Map<String, Object> map = entityService.findOne(EntityEnum.BORROW_RESOURCE, id).getOrElseThrow(ExceptionUtil::wrapRuntime);
        return ToMapConverter.map2entity(map, BorrowResourceEntity.class);
    }

    /**
     * Counts this application's volume rows whose status is not _3, with the excluded ids given to
     * a ne condition.
     */
    @Override
    public Integer countNotBackVolumeExcludeResourceIds(Long borrowId, Set<Long> excludeResourceIds) {
        RequestBuilder builder = new RequestBuilder()
                .field("borrow_id", ConditionOp.eq, borrowId)
                .field("resource_type", ConditionOp.eq, ArchivesTypeEnum.VOLUME.getValue())
                .field("resource_status", ConditionOp.ne, BorrowResourceStatus._3.getCode())
                .field("resource_id", ConditionOp.ne, excludeResourceIds);
        return entityService.countByEntityEnum(BORROW_RESOURCE, builder.build());
    }

    /**
     * The scope condition is an in over the single PAPER code, and only rows still at status _1
     * are counted.
     */
    @Override
    public Integer countNotPaperBorrowExcludeResourceIds(Long borrowId, Set<Long> excludeResourceIds) {
        RequestBuilder builder = new RequestBuilder()
                .field("borrow_id", ConditionOp.eq, borrowId)
                .field("borrow_scope", ConditionOp.in, BorrowScope.PAPER.getCode())
                .field("resource_status", ConditionOp.eq, BorrowResourceStatus._1.getCode())
                .field("resource_id", ConditionOp.ne, excludeResourceIds);
        return entityService.countByEntityEnum(BORROW_RESOURCE, builder.build());
    }

    /**
     * Lists an application's rows, adding the exclusion condition only when the set is non-empty.
     */
    @Override
    public List<BorrowResource> listBorrowResourcesWithoutIds(Long borrowId, Set<Long> excludeResourceIds) {
        RequestBuilder builder = new RequestBuilder().field("borrow_id", ConditionOp.in, borrowId);
        if (CollectionUtils.isNotEmpty(excludeResourceIds)) {
            builder.field("resource_id", ConditionOp.ne, excludeResourceIds);
        }
        return entityService.findAllByCondition(BORROW_RESOURCE, builder.build(), BorrowResource::fromOQSMap);
    }

    /**
     * Rows of the given archives that belong to other applications, have material situation _0 and
     * are not at status _3.
     */
    @Override
    public List<BorrowResource> listNotBackBorrowResources(Collection<Long> resourceIds, Long excludeBorrowId) {
        RequestBuilder builder = new RequestBuilder().field("resource_id", ConditionOp.in, resourceIds)
                .field("borrow_id", ConditionOp.ne, excludeBorrowId)
                .field("material_situation", ConditionOp.eq, MaterialSituation._0.getCode())
                .field("resource_status", ConditionOp.ne, BorrowResourceStatus._3.getCode());
        return entityService.findAllByCondition(BORROW_RESOURCE, builder.build(), BorrowResource::fromOQSMap);
    }

    /**
     * Rows of the given archives lent under other applications, that is at status _2;
     * removeInBorrowedArchive relies on it.
     */
    @Override
    public List<BorrowResource> listBorrowedResources(Collection<Long> resourceIds, Long excludeBorrowId) {
        RequestBuilder builder = new RequestBuilder().field("resource_id", ConditionOp.in, resourceIds)
                .field("borrow_id", ConditionOp.ne, excludeBorrowId)
                .field("resource_status", ConditionOp.eq, BorrowResourceStatus._2.getCode());
        return entityService.findAllByCondition(BORROW_RESOURCE, builder.build(), BorrowResource::fromOQSMap);
    }

    @Override
    public List<BorrowResource> listBorrowResources(Long borrowId) {
        RequestBuilder builder = new RequestBuilder().field("borrow_id", ConditionOp.eq, borrowId);
        return entityService.findAllByCondition(BORROW_RESOURCE, builder.build(), BorrowResource::fromOQSMap);
    }

    @Override
    public List<BorrowResource> listBorrowResources(Set<Long> borrowIds) {
        RequestBuilder builder = new RequestBuilder().field("borrow_id", ConditionOp.in, borrowIds);
        return entityService.findAllByCondition(BORROW_RESOURCE, builder.build(), BorrowResource::fromOQSMap);
    }

    /**
     * Matches rows by application and by the archives' ids, with no condition on their types.
     */
    @Override
    public List<Map<String, Object>> listBorrowResource(Long borrowId, Set<Long> orgIds, List<Archive> archives) {
        RequestBuilder builder = new RequestBuilder()
                .field("borrow_id", ConditionOp.eq, borrowId)
                .field("resource_id", ConditionOp.in, archives.stream().map(Archive::getId).collect(Collectors.toSet()));

        return entityService.findByConditionAll(entityService.getEntityClass("borrowResource"), builder.build());
    }

    /**
     * Fetches rows by their own ids.
     */
    @Override
    public List<Map<String, Object>> listBorrowResource(List<Long> ids) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, ids);
        return entityService.findAllByCondition(BORROW_RESOURCE, builder.build());
    }

    @Override
    public List<Map<String, Object>> listBorrowResource(Long borrowId) {
        RequestBuilder builder = new RequestBuilder().field("borrow_id", ConditionOp.in, borrowId);
        return entityService.findAllByCondition(BORROW_RESOURCE, builder.build());
    }

    /**
     * The type value is passed as a string to an in condition; a null type lists rows of every
     * type.
     */
    @Override
    public List<Map<String, Object>> listBorrowResource(Collection<Long> borrowIds, ArchivesTypeEnum archivesTypeEnum) {
        RequestBuilder builder = new RequestBuilder().field("borrow_id", ConditionOp.in, borrowIds);
        if (null != archivesTypeEnum) {
            builder.field("resource_type", ConditionOp.in, archivesTypeEnum.getValue().toString());
        }
        return entityService.findByConditionAll(entityService.getEntityClass("borrowResource"), builder.build());
    }

    /**
     * Lists rows of the applications whose borrow time is after Constants.EMPTY_TIMESTAMP and
     * whose return time is below Constants.NUMBER_ZERO.
     */
    @Override
    public List<Map<String, Object>> listNotReturnResource(Collection<Long> borrowIds) {
        RequestBuilder builder = new RequestBuilder().field("borrow_id", ConditionOp.in, borrowIds)
                .field("borrow_time", ConditionOp.gt, Constants.EMPTY_TIMESTAMP)
                .field("return_time", ConditionOp.lt, Constants.NUMBER_ZERO);
        return entityService.findByConditionAll(entityService.getEntityClass("borrowResource"), builder.build());
    }

    /**
     * A Left from the delete makes Either.get() throw; otherwise the deleted row count is
     * returned.
     */
    @Override
    public Integer deleteBorrowResource(Long id) {
        Either<String, Integer> either = entityService.deleteOne(entityService.getEntityClass("borrowResource"), id);
        return either.get();
    }

    /**
     * Returns the new log id; a Left makes Either.get() throw.
     */
    @Override
    public Long insertBorrowOperateLog(BorrowOperateLog operateLogEntity) {
        Either<String, Long> either = entityService.create(EntityEnum.BORROW_OPERATE_LOG, CommonTools.toUltraManMap(operateLogEntity));
        return either.get();
    }


    /**
     * Returns the new row id; a Left makes Either.get() throw, which also ends the grant loop that
     * calls it.
     */
    @Override
    public Long insertBorrowResource(BorrowResourceEntity borrowResourceEntity) {
        Either<String, Long> either = entityService.create(EntityEnum.BORROW_RESOURCE, CommonTools.toUltraManMap(borrowResourceEntity));
        return either.get();
    }

    /**
     * Rewrites a query in place so a condition on application id becomes one on archive id.
     * Example: [borrow_id in {5}, name eq x] becomes [name eq x, id in the resource ids of
     * application 5's rows, narrowed to typeEnum when given].
     */
    @Override
    public void swapResourceIdWithBorrowId(ConditionQueryRequest request, ArchivesTypeEnum typeEnum) {
        Conditions conditions = request.getConditions();
        List<FieldCondition> fields = conditions.getFields();
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        // Splits the conditions into borrow_id ones under key true and the rest; only the first
        // borrow_id condition's value is used.
        Map<Boolean, List<FieldCondition>> groupMap = fields.stream()
                .collect(Collectors.groupingBy(f -> "borrow_id".equals(f.getCode())));
        List<FieldCondition> borrowFields = groupMap.get(true);
        if (CollectionUtils.isNotEmpty(borrowFields)) {
            FieldCondition field = new FieldCondition();
            field.setCode("id");
            field.setOperation(ConditionOp.in);
            List<Map<String, Object>> borrowResources =
                    listBorrowResource(CommonTools.getLongs(borrowFields.get(0).getValue()), typeEnum);
            if (CollectionUtils.isNotEmpty(borrowResources)) {
                field.setValue(borrowResources.stream()
                        .map(b -> CommonTools.getString(b.get("resource_id"))).collect(Collectors.toList()));
            } else {
                // With no matching rows, the single value "0" is used instead of an empty list.
                field.setValue(Collections.singletonList("0"));
            }
            // The request's own field list is modified, so it must be a mutable list.
            fields.add(field);
        }
        // Runs even when no borrow_id condition existed, in which case nothing is removed.
        fields.removeIf(f -> "borrow_id".equals(f.getCode()));
    }

    /**
     * Unwraps isNoBorrowedWithEither; a Left makes Either.get() throw NoSuchElementException
     * instead of returning false.
     */
    @Override
    public boolean isNoBorrowed(Archive archive) {
        Either<String, Boolean> either = isNoBorrowedWithEither(archive);
        return either.get();
    }

    @Override
    public Either<String, Boolean> isNoBorrowedWithEither(Archive archive) {
        // A no-op consumer, since only the verdict is needed.
        return isNotBorrow(archive, (map) -> {
        });
    }


    /**
     * Loads the archive through its type's service and reads the paper borrow situation field for
     * every type. A volume is refused only when fully lent, so a partly lent one passes; other
     * types pass when NOT or unset and are refused otherwise, with a message naming the archive by
     * its number or attachment name. The consumer receives the loaded map only on success.
     */
    @Override
    public Either<String, Boolean> isNotBorrow(Archive archive, Consumer<Map<String, Object>> consumer) {
        ArchivesTypeEnum typeEnum = archive.getType();
        AbstractArchiveService archiveService = archiveContext.choose(typeEnum);
        Map<String, Object> archiveMap = archiveService.getArchive(archive.getId());
        String paperBorrowSituation = getString(archiveMap.get(EntityMeta.Volume.PAPER_BORROW_SITUATION.code()));
        // A null situation is handled below the same way as NOT.
        BorrowSituation borrowSituation = EnumUtil.fromCode(BorrowSituation.class, paperBorrowSituation);
        String warnMsg = "已被其他人借出，暂无法进行借出登记";
        // 已全部借出不可再次借出
        if (ArchivesTypeEnum.VOLUME.equals(typeEnum)) {
            if (BorrowSituation.ALL.equals(borrowSituation)) {
                return Either.left(typeEnum.getName() + ":" + getString(archiveMap.get("volume_no")) + warnMsg);
            }
            consumer.accept(archiveMap);
            return Either.right(true);
        }

        // 未借出
        if (BorrowSituation.NOT.equals(borrowSituation) || null == borrowSituation) {
            consumer.accept(archiveMap);
            return Either.right(true);
        }
        // 档案已借出
        switch (typeEnum) {
            case ATTACHMENT:
                return Either.left(typeEnum.getName() + ":" + getString(archiveMap.get("attachment_name")) + warnMsg);
            case BILL:
                return Either.left(typeEnum.getName() + ":" + getString(archiveMap.get("bill_no")) + warnMsg);
            case TICKET:
                return Either.left(typeEnum.getName() + ":" + getString(archiveMap.get("invoice_no")) + warnMsg);
            case VOUCHER:
                return Either.left(typeEnum.getName() + ":" + getString(archiveMap.get("voucher_no")) + warnMsg);
            // Types without a case get a generic message with no archive number.
            default:
                return Either.left("档案已借出");
        }
    }

    /**
     * Describes an archive as its type name, a colon and its identifying field; a voucher with
     * voucher_no V01 gives the type name followed by ":V01", and types without a case give null.
     */
    @Override
    public String getArchiveNameDesc(Archive archive) {
        ArchivesTypeEnum typeEnum = archive.getType();
        AbstractArchiveService archiveService = archiveContext.choose(typeEnum);
        Map<String, Object> archiveMap = archiveService.getArchive(archive.getId());
        switch (typeEnum) {
            case ATTACHMENT:
                return typeEnum.getName() + ":" + getString(archiveMap.get("attachment_name"));
            case BILL:
                return typeEnum.getName() + ":" + getString(archiveMap.get("bill_no"));
            case TICKET:
                return typeEnum.getName() + ":" + getString(archiveMap.get("invoice_no"));
            case VOUCHER:
                return typeEnum.getName() + ":" + getString(archiveMap.get("voucher_no"));
            case VOLUME:
                return typeEnum.getName() + ":" + getString(archiveMap.get("volume_no"));
            default:
                return null;
        }
    }

    /**
     * Reads the archive through CommonRepository and returns its number; a missing archive throws
     * a runtime exception naming id and type. VOLUME and UN_VOUCHER both read the volume number,
     * and any type without a case, TICKET among them, reads the invoice number.
     */
    @Override
    public String getResourceNoByType(Long id, ArchivesTypeEnum typeEnum) {
        Map<String, Object> archiveMap = commonRepository.findOneArchive(id, typeEnum);
        Optional.ofNullable(archiveMap).orElseThrow(
                () -> ExceptionUtil.wrapRuntime("未查询到该条档案信息，id:" + id + ",type:" + typeEnum.getName()));
        switch (typeEnum) {
            case ATTACHMENT:
                return getString(archiveMap.get(EntityMeta.Attachement.ATTACHMENT_NO.code()));
            case BILL:
                return getString(archiveMap.get(EntityMeta.OriginalBill.BILL_NO.code()));
            case VOUCHER:
                return getString(archiveMap.get(EntityMeta.BaseVoucher.VOUCHER_NO.code()));
            case VOLUME:
            case UN_VOUCHER:
                return getString(archiveMap.get(EntityMeta.Volume.VOLUME_NO.code()));
            default:
                return getString(archiveMap.get(EntityMeta.OriginalTicket.INVOICE_NO.code()));
        }
    }

    /**
     * Spreads a borrow or return through the archive hierarchy, per type: volumes and un-vouchers
     * are set straight to ALL or NOT and each voucher filed under them goes through
     * calcBorrowNodes, while other archives go through it directly. For every type but VOLUME, the
     * changed root vouchers are mapped to their volumes to derive volume changes. The changes for
     * a type are written after its in-memory pass.
     */
    @Override
    @OqsTransactional
    public void updateUnionArchiveBorrowStatusSituation(Map<ArchivesTypeEnum, List<Archive>> archiveMap, boolean borrowOrBack) {
        if (MapUtils.isEmpty(archiveMap)) {
            return;
        }
        // Started once and never reset, so every log line shows time elapsed since the start of
        // the whole update.
        final Stopwatch stopwatch = Stopwatch.createStarted();
        try {
            // 缓存 凭证-附件 关系
            Map<Long, List<VoucherArchiveIndexEntity>> voucherNodeCache = Maps.newHashMap();
            // The cache is shared across all types in the map, so voucher relations computed for
            // one type are reused for the next.
            archiveMap.forEach((typeEnum, archives) -> {
                List<VoucherNode> changeNodes = Lists.newArrayList();
                List<ArchiveBorrow> changeVolumes = Lists.newArrayList();
                log.info("借阅状态层级更新 借阅档案数:{} 开始计算", archives.size());
                archives.forEach(a -> {
                    // borrowOrBack true marks the volume ALL and false marks it NOT.
                    if (ArchivesTypeEnum.VOLUME.equals(typeEnum) || ArchivesTypeEnum.UN_VOUCHER.equals(typeEnum)) {
                        changeVolumes.add(new ArchiveBorrow(a.getId(), borrowOrBack ? BorrowSituation.ALL : BorrowSituation.NOT));
                        // 查询分册下挂的所有凭证
                        List<AccountVoucher> accountVouchers = accountVoucherRepository.listByVolumeId(a.getId());
                        for (AccountVoucher voucher : accountVouchers) {
                            relationRepository.calcBorrowNodes(voucher.getId(), ArchivesTypeEnum.VOUCHER, borrowOrBack, voucherNodeCache, changeNodes);
                        }
                    } else {
                        relationRepository.calcBorrowNodes(a.getId(), typeEnum, borrowOrBack, voucherNodeCache, changeNodes);
                    }
                });
                log.info("借阅状态层级更新 内存计算耗时:{} 需更新分册数:{} 凭证或档案节点数:{}",
                        stopwatch.toString(), changeVolumes.size(), changeNodes.size());

                if (!ArchivesTypeEnum.VOLUME.equals(typeEnum)) {
                    List<VoucherNode> rootVoucherNodes = VoucherHelp.getRootVouchers(changeNodes);
                    if (CollectionUtils.isNotEmpty(rootVoucherNodes)) {
                        Map<Long, Collection<AccountVoucher>> volumeVoucherOriginalMap = Maps.newHashMap();
                        Multimap<Long, VoucherNode> volumeVoucherTarget = ArrayListMultimap.create();
                        rootVoucherNodes.forEach(n -> {
                            // Root vouchers with no volume are skipped; each volume's full voucher
                            // list is loaded once and reused for later roots in the same volume.
                            AccountVoucher accountVoucher = accountVoucherRepository.getById(n.getId());
                            Long volumeId = accountVoucher.getVolumeId();
                            if (null != volumeId) {
                                if (null == volumeVoucherOriginalMap.get(volumeId)) {
                                    List<AccountVoucher> accountVouchers = accountVoucherRepository.listByVolumeId(volumeId);
                                    volumeVoucherOriginalMap.put(volumeId, accountVouchers);
                                }
                                volumeVoucherTarget.put(volumeId, n);
                            }
                        });
                        Map<Long, Collection<VoucherNode>> volumeVoucherTargetMap = volumeVoucherTarget.asMap();
                        // Compares each volume's complete voucher list with its changed root
                        // vouchers to decide which volumes change and to what.
                        List<ArchiveBorrow> volumes = relationRepository.compareAndGetVolumes(volumeVoucherOriginalMap, volumeVoucherTargetMap);
                        if (CollectionUtils.isNotEmpty(volumes)) {
                            changeVolumes.addAll(volumes);
                        }
                    }
                    log.info("借阅状态层级更新 凭证或档案向上计算分册借阅信息 耗时:{} 分册数:{} 凭证根数:{}",
                            stopwatch.toString(), changeVolumes.size(), rootVoucherNodes.size());
                }
                log.info("借阅状态层级更新 内存计算结束 发生变更分册数:{} 其他档案数:{} 耗时:{}",
                        changeVolumes.size(), changeNodes.size(), stopwatch.toString());
                // 数据更新
                changeNodes.forEach(relationRepository::updateArchiveBorrowInfo);
                // Volumes are written with type VOLUME whatever the input type, using the
                // situation carried by each ArchiveBorrow.
                changeVolumes.forEach(v -> relationRepository.updateVolumeBorrowInfo(
                        new ResourceBorrowStatus(v.getId(), ArchivesTypeEnum.VOLUME, true).borrowSituation(v.getBorrowSituation())));
            });
        } finally {
            // Stops and logs the total even when the update throws.
            stopwatch.stop();
            log.info("借阅状态层级更新 数据存储结束 耗时:{}", stopwatch.toString());
        }
    }

    /**
     * Drops, in place and only from the VOUCHER list of the given map, vouchers lent under another
     * application; other types are untouched and the caller sees the changed list.
     */
    @Override
    public void removeInBorrowedArchive(Long borrowId, Map<ArchivesTypeEnum, List<Archive>> archiveMap) {
        List<Archive> archives = archiveMap.get(ArchivesTypeEnum.VOUCHER);
        if (CollectionUtils.isNotEmpty(archives)) {
            Set<Long> resourceIds = archives.stream().map(Archive::getId).collect(Collectors.toSet());
            List<BorrowResource> borrowResources = listBorrowedResources(resourceIds, borrowId);
            if (CollectionUtils.isNotEmpty(borrowResources)) {
                Set<Long> borrowedResourceIds = borrowResources.stream().map(BorrowResource::getResourceId).collect(Collectors.toSet());
                archives.removeIf(a -> borrowedResourceIds.contains(a.getId()));
            }
        }
    }

    /**
     * Constructor injection of every final field; Spring fills each validator list with the beans
     * of its matching generic type.
     */
    public BorrowServiceImpl(VolumeService volumeService, RedisService redisService, ArchiveContext archiveContext, EntityServiceWrapper entityService, AccountVoucherRepository accountVoucherRepository, RelationRepository relationRepository, UserService userService, GeneralStatusManageService generalStatusManageService, ApplicationEventPublisher eventPublisher, CommonRepository commonRepository, List<Validator<BorrowGrantResourceEntity, ? extends ValidatorResult>> grantValidators, List<Validator<BorrowCancelResourceEntity, ? extends ValidatorResult>> cancelGrantValidators, List<Validator<BorrowMaterialRecordEntity, ? extends ValidatorResult>> materialRegistrationValidators) {
        this.volumeService = volumeService;
        this.redisService = redisService;
        this.archiveContext = archiveContext;
        this.entityService = entityService;
        this.accountVoucherRepository = accountVoucherRepository;
        this.relationRepository = relationRepository;
        this.userService = userService;
        this.generalStatusManageService = generalStatusManageService;
        this.eventPublisher = eventPublisher;
        this.commonRepository = commonRepository;
        this.grantValidators = grantValidators;
        this.cancelGrantValidators = cancelGrantValidators;
        this.materialRegistrationValidators = materialRegistrationValidators;
    }

}
