/*
 * Handles the borrow-application side of an archives system: saving or submitting applications,
 * registering them directly for a user, taking callbacks from the approval workflow, and sending
 * scheduled reminders. A submission builds a BorrowApproval from the request, starts a workflow
 * through the tenant's approval service, persists the application and writes an operation log. A
 * direct registration validates, maps and persists without a workflow, and the new application is
 * marked approved at once. Callbacks turn the workflow's JSON into approval contracts for the
 * approval service, while the reminder methods query borrow-application rows, group them and send
 * messages. The save, user-lookup and process-definition methods read the tenant and user from
 * UserInfoHolder, so they need a populated user context.
 */
package com.calnelor.elephant.archives.core.facade.application.borrow;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyRequestEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.BorrowTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.enums.MessageSelectEnum;
import com.calnelor.elephant.archives.core.business.enums.VolumeOperateLogEnums;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.adapter.ApprovalFactory;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalResultContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalStartContract;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalStatus;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.BaseApprovalContract;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserService;
import com.calnelor.elephant.archives.core.business.management.context.repository.ApprovalOperateLogRepository;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.BorrowApproval;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.SettingUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.query.SystemFacade;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.dict.ApplyStatus;
import com.calnelor.elephantarchives.dict.BorrowChannel;
import com.calnelor.elephantarchives.dict.BorrowSituation;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ApprovalOperateLog;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.tenant.security.token.domain.TokenUser;
import com.calnelor.ultraman.bpm.support.enums.BpmApprovalCode;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 借阅审批
 */
@Service
public class BorrowApprovalFacadeImpl implements BorrowApprovalFacade {

    private static final Logger log = LoggerFactory.getLogger(BorrowApprovalFacadeImpl.class);

    /**
     * Gives the approval service for a tenant id. Submission and node queries pass the current
     * user's tenant, while the two workflow callbacks pass 0L.
     */
    private final ApprovalFactory approvalFactory;

    /**
     * Supplies the tenant's system configuration, which is handed to BorrowApproval when it builds
     * the workflow start contract.
     */
    private final SystemFacade systemFacade;

    /**
     * Used only by remindOverdueBorrowApply, to run its job through idempotentExecute when it is
     * not triggered as a scheduled job.
     */
    private final RedisService redisService;

    private final BorrowService borrowService;

    private final UserService userService;

    /**
     * Generic query access to the borrow-apply entity, used by the list and count helpers at the
     * end of the class.
     */
    private final EntityServiceWrapper entityService;

    /**
     * Receives one operation log for each call of saveOrSubmitBorrowApplyApproval.
     */
    private final ApprovalOperateLogRepository operateLogRepository;

    /**
     * Maps a registration request to a BorrowApplyEntity before dates, organisation and borrower
     * are filled in.
     */
    private final Converter converter;

    /**
     * Starts the workflow first, when a start contract can be built, and only then updates or
     * inserts the application, so the stored row carries the flow number and business key that the
     * workflow returned. Returns the workflow's progress contract, or null when buildStartContract
     * gives null. A submission failure is logged and reported through ValidateUtils.throwMessage.
     */
    @OqsTransactional
    @Override
    public BaseApprovalContract saveOrSubmitBorrowApplyApproval(BorrowApplyRequestEntity requestEntity) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        BorrowApproval borrowApproval = new BorrowApproval(requestEntity);
        BorrowApplyEntity borrowApplyEntity = borrowApproval.buildBorrowApply();
        ApprovalStartContract startContract = borrowApproval.buildStartContract(borrowApplyEntity, systemFacade.findOneSysConfig(UserInfoHolder.get().getTenantId()));
        BaseApprovalContract result = Optional.ofNullable(startContract).map(contract -> {
            try {
                BaseApprovalContract progressContract = approvalFactory.createApprovalService(UserInfoHolder.get().getTenantId()).submitWithConfig(contract);
                // A mock workflow result has no real approval step, so the application is stored
                // as already checked.
                if (progressContract.isMock()) {
                    // mock时设置为已审核
                    borrowApplyEntity.setApprovalStatus(ExamineStatus.CHECKED.getCode());
                }
                // These are copied before the save below, so the persisted row can be matched to
                // its workflow instance and batch.
                borrowApplyEntity.setFlowNo(progressContract.getProcessInstanceId());
                borrowApplyEntity.setApprovalBusinessKey(progressContract.getProcessBatchNo());
                return progressContract;
            } catch (Exception e) {
                log.error("借阅申请审批 申请单:{} 发起审批失败", borrowApproval.getBorrowId(), e);
                ValidateUtils.throwMessage("发起Bpm审批失败:" + e.getMessage());
            }
            return null;
        }).orElse(null);

        // Unlike mapBorrowApply, a missing or non-matching organisation is not an error here, and
        // the org id stays as BorrowApproval built it. The first organisation whose company id
        // equals the request's company id wins, and organisations without a company id are
        // skipped.
        Set<Org> currentOrgSet = userService.getUserOrg(authorizedUser.getTenantId(), authorizedUser.getId());
        if(CollectionUtils.isNotEmpty(currentOrgSet)) {
            currentOrgSet.stream()
                    .filter(o -> null != o.getCompanyId())
                    .filter(o -> o.getCompanyId().equals(requestEntity.getCompanyId()))
                    .map(Org::getOrgId).findFirst().ifPresent(borrowApplyEntity::setOrgId);
        }

        // An existing borrow id means the row is updated in place and the id is reused; otherwise
        // a new row is inserted and its generated id is used. Either.get throws on a Left, so a
        // failed write surfaces as an exception rather than as an id.
        long borrowId = Optional.ofNullable(borrowApproval.getBorrowId()).map(id -> {
            borrowService.updateBorrowApplySelectiveWithEither(id, borrowApplyEntity).get();
            return id;
        }).orElseGet(() -> {
            borrowApplyEntity.setChannel(BorrowChannel.ARTIFICIAL.getCode());
            // A new application waits for its grant (status _0), as one registered for a user does.
            borrowApplyEntity.setStatus(ApplyStatus._0.getCode());
            Either<String, Long> either = borrowService.insertBorrowApply(borrowApplyEntity);
            return either.get();
        });
        // The log is built against the id just saved, so for a new application it refers to the
        // inserted row.
        ApprovalOperateLog operateLog =  borrowApproval.buildOperatorLog(borrowId);
        BorrowApplyInfo applyInfo = borrowApproval.getBorrowApplyInfo();
        // A previously rejected application is logged as a resubmission, and all others (a new one
        // has no stored info) as a first submission.
        if(applyInfo != null && UniteYesNo._1.getCode().equals(applyInfo.getApprovalRejectFlag())) {
            operateLog.setApprovalStatus(VolumeOperateLogEnums.RESUBMIT_APPROVAL.getValue());
        }
        else {
            operateLog.setApprovalStatus(VolumeOperateLogEnums.SUBMIT_APPROVAL.getValue());
        }
        operateLogRepository.insertLog(operateLog);
        log.info("借阅申请审批 申请单:{} 原申请单:{} 开始审批:{} 保存成功", borrowId, borrowApproval.getBorrowId(), requestEntity.getStartProcess());
        return result;
    }

    /**
     * Registers an application on behalf of an existing employee. Validation, mapping and saving
     * are shared with saveBorrowApplyForAliUser, but here the borrower is looked up by user code
     * in the current tenant and an unknown code is rejected. The borrower's id, code and name
     * therefore come from the user directory record.
     */
    @Override
    public Long saveBorrowApplyForUser(BorrowApplyRequestEntity requestEntity) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        Long tenantId = authorizedUser.getTenantId();

        // 校验登记借阅用户
        Set<Org> currentOrgSet = validateBorrowApply(requestEntity);

        // 校验借阅用户
        UserDto userDto = userService.getUser(requestEntity.getUserCode(), tenantId);
        ValidateUtils.checkNotNull(userDto, "员工编号:" + requestEntity.getUserCode() + "不存在");

        BorrowApplyEntity borrowApplyEntity = mapBorrowApply(requestEntity, currentOrgSet);
        borrowApplyEntity.setBorrowUserId(userDto.getId());
        borrowApplyEntity.setBorrowUserCode(userDto.getUserCode());
        borrowApplyEntity.setBorrowUsername(userDto.getUserName());
        return saveBorrowApply(requestEntity, borrowApplyEntity);
    }

    /**
     * Follows the same flow as saveBorrowApplyForUser, except that the borrower is not looked up.
     * Name and code are taken from the request as given, and no borrower user id is set here.
     */
    @Override
    public Long saveBorrowApplyForAliUser(BorrowApplyRequestEntity requestEntity) {
        // 校验登记借阅用户
        Set<Org> currentOrgSet = validateBorrowApply(requestEntity);

        BorrowApplyEntity borrowApplyEntity = mapBorrowApply(requestEntity, currentOrgSet);
        borrowApplyEntity.setBorrowUsername(requestEntity.getUserName());
        borrowApplyEntity.setBorrowUserCode(requestEntity.getUserCode());
        return saveBorrowApply(requestEntity, borrowApplyEntity);
    }

    /**
     * Holds the checks shared by both registration paths and returns the current user's
     * organisations for mapBorrowApply. Each checkArgument is given the condition under which the
     * request is refused: a flow number over 20 characters, an end before the start, or an empty
     * organisation set.
     */
    private Set<Org> validateBorrowApply(BorrowApplyRequestEntity requestEntity) {
        ValidateUtils.checkArgument(StringUtils.length(requestEntity.getFlowNo()) > 20, "借阅工作流号不能大于20位");
        // Equal start and end days pass, so a one-day borrow is allowed, and mapBorrowApply then
        // stretches it across that whole day.
        ValidateUtils.checkArgument(requestEntity.getApplyEndTime().compareTo(requestEntity.getApplyStartTime()) < 0, "借阅结束时间不能小于开始时间");

        // 校验审批号
        if(null != requestEntity.getBorrowApplyId()) {
            // An existing application may be edited only when it exists, came through the
            // artificial channel and is still in status _0, awaiting its grant.
            BorrowApplyInfo borrowApplyInfo = borrowService.getBorrowApply(requestEntity.getBorrowApplyId());
            ValidateUtils.checkNotNull(borrowApplyInfo, "借阅编号:" + requestEntity.getBorrowApplyId() + "不存在");
            BorrowChannel channel = EnumUtil.fromCode(BorrowChannel.class, borrowApplyInfo.getChannel());
            ValidateUtils.checkArgument(!BorrowChannel.ARTIFICIAL.equals(channel), "只能修改人工借阅渠道的申请单");
            ValidateUtils.checkArgument(!ApplyStatus._0.getCode().equals(borrowApplyInfo.getStatus()), "借阅编号:" + requestEntity.getBorrowApplyId() + "当前状态不允许修改");
        }

        // 校验当前用户组织
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        Long tenantId = authorizedUser.getTenantId();
        Set<Org> currentOrgSet = userService.getUserOrg(tenantId, authorizedUser.getId());
        ValidateUtils.checkArgument(CollectionUtils.isEmpty(currentOrgSet), "当前用户所属组织为空");
        return currentOrgSet;
    }

    /**
     * Builds the entity from the request and widens the dates to whole days, with the start at
     * 00:00:00 and the end at 23:59:59. A range given as day A to day B therefore covers all of
     * day B.
     */
    private BorrowApplyEntity mapBorrowApply(BorrowApplyRequestEntity requestEntity, Set<Org> currentOrgSet) {
        // 数据转换
        BorrowApplyEntity borrowApplyEntity = converter.to(requestEntity);
        borrowApplyEntity.setApplyStartTime(DateUtil.asLocalDateTime(requestEntity.getApplyStartTime(), 0, 0, 0));
        borrowApplyEntity.setApplyEndTime(DateUtil.asLocalDateTime(requestEntity.getApplyEndTime(), 23, 59, 59));

        // Here, unlike the submission path, the current user must belong to an organisation of the
        // requested company; otherwise a BusinessException naming the company stops the
        // registration. Only the first matching organisation's id is stored.
        currentOrgSet.stream()
                .filter(o -> null != o.getCompanyId())
                .filter(o -> o.getCompanyId().equals(requestEntity.getCompanyId()))
                .map(Org::getOrgId).findFirst()
                .map(borrowApplyEntity::setOrgId).orElseThrow(() -> new BusinessException("您无" + requestEntity.getCompanyName() + "的权限，无法进行借阅申请登记"));
        return borrowApplyEntity;
    }

    /**
     * Updates when the request carries an application id and inserts otherwise. An update only
     * stamps the updater. An insert stamps the creator and fixes status _0, approval status
     * CHECKED, the artificial channel and the normal type, so a registered application skips the
     * workflow and waits only for its grant.
     */
    private Long saveBorrowApply(BorrowApplyRequestEntity requestEntity, BorrowApplyEntity borrowApplyEntity) {
        return Optional.ofNullable(requestEntity.getBorrowApplyId()).map(id -> {
            // 更新
            CommonTools.setUpdatedFromAuthorizedUser(borrowApplyEntity);
            borrowService.updateBorrowApplySelectiveWithEither(id, borrowApplyEntity).get();
            return id;
        }).orElseGet(() -> {
            // 新增
            CommonTools.setCreateFromAuthorizedUser(borrowApplyEntity);
            borrowApplyEntity.setStatus(ApplyStatus._0.getCode());
            borrowApplyEntity.setApprovalStatus(ExamineStatus.CHECKED.getCode());
            borrowApplyEntity.setChannel(BorrowChannel.ARTIFICIAL.getCode());
            // The type is stored as the string form of the enum's value.
            borrowApplyEntity.setType(BorrowTypeEnum.NORMAL.getValue().toString());
            Either<String, Long> either = borrowService.insertBorrowApply(borrowApplyEntity);
            return either.get();
        });
    }

    /**
     * Turns a workflow callback into an ApprovalResultContract. Any action other than the AGREE
     * code, including a missing one, becomes DISAGREE. The method returns Right(true) once the
     * approval service accepts the result, and exceptions from that service propagate to the
     * caller.
     */
    @Override
    public Either<String, Boolean> receiveApprovalCallback(JSONObject jsonObject) {
        ApprovalResultContract resultContract = new ApprovalResultContract();
        resultContract.setProcessInstanceId(jsonObject.getString("processInstanceId"));
        resultContract.setProcessCode(jsonObject.getString("processCode"));
        resultContract.setApprovalStatus(BpmApprovalCode.AGREE.getCode().equals(jsonObject.getString("action")) ? ApprovalStatus.AGREE : ApprovalStatus.DISAGREE);
        resultContract.setComment(jsonObject.getString("comment"));
        // Passes 0L rather than the current user's tenant, as receivePendingApproval also does.
        approvalFactory.createApprovalService(0L).receiveApprovalResult(resultContract);
        return Either.right(true);
    }

    /**
     * Reports which examiner the workflow is now waiting on: the examinerId field becomes the
     * account id of the ApprovalUser passed along with the process identifiers.
     */
    @Override
    public Either<String, Boolean> receivePendingApproval(JSONObject jsonObject) {
        BaseApprovalContract progressContract = new BaseApprovalContract();
        progressContract.setProcessInstanceId(jsonObject.getString("processInstanceId"));
        progressContract.setProcessCode(jsonObject.getString("processCode"));
        progressContract.setComment(jsonObject.getString("comment"));
        ApprovalUser approvedUser = new ApprovalUser();
        approvedUser.setAccountId(jsonObject.getString("examinerId"));

        approvalFactory.createApprovalService(0L).receivePendingApprovalUser(progressContract, approvedUser);
        return Either.right(true);
    }

    /**
     * Sends each pending approver one message giving how many applications in approval status
     * CHECKING wait on them. Only the first page of 200 matching rows is read, so with more rows
     * the counts cover just those 200.
     */
    @Override
    public Either<String, Boolean> remindPendingApproval() {
        RequestBuilder builder = new RequestBuilder()
                .field("approval_status", ConditionOp.eq, ExamineStatus.CHECKING.getCode())
                .pageNo(1)
                .pageSize(200);
        // 查询
        List<Map<String, Object>> pendingApprovalBorrowApply = listBorrowApply(builder);
        if (CollectionUtils.isEmpty(pendingApprovalBorrowApply)) {
            log.info("申请单待审批提醒 未查询到待审批的申请单");
            return Either.right(true);
        }

        // Rows are grouped by approval_pending_user_id. For example, 5 rows with pending user 7
        // and 2 rows with pending user 9 give two messages, with counts 5 and 2. The tenant for
        // each send is taken from the group's first row.
        Map<Long, List<Map<String, Object>>> pendingApprovalBorrowMap = pendingApprovalBorrowApply.stream().collect(Collectors.groupingBy(k -> CommonTools.getLong(k.get("approval_pending_user_id"))));
        pendingApprovalBorrowMap.forEach((examinePendingUserId, borrows) -> {
            Optional<Map<String, Object>> borrowOptional = borrows.stream().findFirst();
            Map<String, String> params = Maps.newHashMap();
            params.put("count", CommonTools.getString(borrows.size()));
            MessageSelectEnum.PENDING_APPROVAL_ADMIN.buildSender(Collections.singletonList(examinePendingUserId), params)
                    .send(borrowOptional.map(map -> CommonTools.getLong(map.get("tenant_id"))).orElse(null));
        });
        return Either.right(true);
    }

    /**
     * Tells, for each tenant, every user holding the configured message role how many applications
     * are still in status _0 awaiting their grant. As above, only the first 200 rows are read, and
     * a tenant with no such users gets no message.
     */
    @Override
    public Either<String, Boolean> remindPendingGrant() {
        RequestBuilder builder = new RequestBuilder()
                .field("status", ConditionOp.eq, ApplyStatus._0.getCode())
                .pageNo(1)
                .pageSize(200);
        // 查询
        List<Map<String, Object>> pendingGrantBorrowApply = listBorrowApply(builder);
        if (CollectionUtils.isEmpty(pendingGrantBorrowApply)) {
            log.info("申请单待授权提醒 未查询到待授权的申请单");
            return Either.right(true);
        }

        Map<Long, List<Map<String, Object>>> pendingGrantBorrowMap = pendingGrantBorrowApply.stream().collect(Collectors.groupingBy(k -> CommonTools.getLong(k.get("tenant_id"))));
        pendingGrantBorrowMap.forEach((tenantId, borrows) -> {
            List<UserDto> users = userService.getUsersByRoleCode(tenantId, SettingUtils.getMessageSettings().getRoleKey());
            if (CollectionUtils.isNotEmpty(users)) {
                Map<String, String> params = Maps.newHashMap();
                params.put("count", CommonTools.getString(borrows.size()));
                MessageSelectEnum.PENDING_GRANT_ADMIN.buildSender(users.stream().map(TokenUser::getId).collect(Collectors.toList()), params)
                        .send(tenantId);
            }
        });
        return Either.right(true);
    }

    /**
     * Warns borrowers about each resource not yet returned on applications whose end time falls
     * within the next three days. The candidate applications, up to 200 rows, are keyed by id,
     * their unreturned resources are fetched in one call, and one message is sent per resource to
     * the application's borrower.
     */
    @Override
    public Either<String, Boolean> remindExpireBorrowApply() {
        int duration = 3;
        // Both bounds are inclusive and given in epoch milliseconds, running from now up to now
        // plus duration days.
        RequestBuilder builder = new RequestBuilder()
                .field("apply_end_time", ConditionOp.ge, DateUtil.now().getTime())
                .field("apply_end_time", ConditionOp.le, DateUtil.addDays(DateUtil.now(), duration).getTime())
                .pageNo(1)
                .pageSize(200);
        // 查询
        List<Map<String, Object>> expireBorrowApply = listBorrowApply(builder);
        if (CollectionUtils.isEmpty(expireBorrowApply)) {
            log.info("资料未归还提醒 未查询到过:{}天到期的申请单", duration);
            return Either.right(true);
        }

        Map<Long, Map<String, Object>> expireBorrowMap = expireBorrowApply.stream().collect(Collectors.toMap(k -> CommonTools.getLong(k.get("id")), v -> v));
        Set<Long> borrowApplyIds = expireBorrowMap.keySet();
        List<Map<String, Object>> borrowResources = borrowService.listNotReturnResource(borrowApplyIds);
        if (CollectionUtils.isEmpty(borrowResources)) {
            log.info("资料未归还提醒 未查询到申请单:{}天到期的申请单", borrowApplyIds);
            return Either.right(true);
        }
        borrowResources.forEach(br -> {
            Long tenantId = CommonTools.getLong(br.get("tenant_id"));
            Long borrowId = CommonTools.getLong(br.get("borrow_id"));
            Integer resourceType = CommonTools.getInteger(br.get("resource_type"));
            // An unknown resource type makes the orElseThrow below throw a wrapped runtime
            // exception, which ends the loop and leaves the remaining resources without a message.
            Optional<ArchivesTypeEnum> typeEnumOptional = ArchivesTypeEnum.fromValue(resourceType);

            Long resourceId = CommonTools.getLong(br.get("resource_id"));
            Map<String, Object> borrowApply = expireBorrowMap.get(borrowId);
            // A resource whose application is absent from the map is skipped.
            if (MapUtils.isNotEmpty(borrowApply)) {
                Long applyEndTime = CommonTools.getLong(borrowApply.get("apply_end_time"));
                Long borrowUserId = CommonTools.getLong(borrowApply.get("borrow_user_id"));

                Map<String, String> params = Maps.newHashMap();
                params.put("resourceType", typeEnumOptional.map(ArchivesTypeEnum::getName).orElseThrow(() -> ExceptionUtil.wrapRuntime("没有对应应档案类型：" + resourceType)));
                // get() here follows the orElseThrow on the line above, which has already thrown
                // when the type is empty.
                params.put("resourceNo", borrowService.getResourceNoByType(resourceId, typeEnumOptional.get()));
                params.put("resourceId", CommonTools.getString(resourceId));
                // expireTime is the gap between now and the application's end time, as formatted
                // by DateUtil.diff.
                params.put("expireTime", DateUtil.diff(DateUtil.nowLocalDateTime(), DateUtil.asLocalDateTime(applyEndTime)));

                MessageSelectEnum.EXPIRE_RETURN_USER.buildSender(Collections.singletonList(borrowUserId), params)
                        .send(tenantId);
            }
        });
        return Either.right(true);
    }

    /**
     * Tells the granting administrator of each overdue application how many days it is overdue; an
     * application is overdue when its end time has passed and its borrow situation is not
     * ALL_BACK. A scheduled job runs the work directly. Any other caller goes through
     * redisService.idempotentExecute under a fixed key, with a window of three hours, or zero
     * hours in debug mode.
     */
    @Override
    public Either<String, Boolean> remindOverdueBorrowApply(boolean isXxlJob, boolean isDebug) {
        String key = "remindOverdueBorrowApply";
        long time = isDebug ? 0 : 3;

        Runnable mainRun = () -> {
            Stopwatch stopwatch = Stopwatch.createStarted();
            int pageNo = 1;
            int pageSize = 500;
            // The builder is shared: it first serves the count with page size 1, then each page
            // reuses it with page number and size overwritten. The cutoff instant is computed once
            // here, so every page compares against the same time, and only the listed columns are
            // requested.
            RequestBuilder builder = new RequestBuilder()
                    .field("apply_end_time", ConditionOp.lt, DateUtil.now().getTime())
                    .field("borrow_situation", ConditionOp.ne, BorrowSituation.ALL_BACK.getCode())
                    .item("id", "tenant_id", "auth_user_id", "auth_username", "borrow_no", "apply_end_time")
                    .pageNo(1)
                    .pageSize(1);
            long total = countBorrowApplyInfo(builder);
            stopwatch.stop();
            log.info("申请单逾期归还提醒 数量:{} 耗时:{}", total, stopwatch.toString());
            // This is ceiling division. For example, 1201 rows with pageSize 500 give 2 full pages
            // plus a remainder of 201, so 3 pages; zero rows give zero pages, and the loop below
            // never runs.
            long pages = total % pageSize == 0 ? total / pageSize : (total / pageSize) + 1;
            //  查询
            Consumer<Integer> task = index -> {
                builder.pageNo(index);
                builder.pageSize(pageSize);
                stopwatch.reset();
                stopwatch.start();
                List<BorrowApplyInfo> overdueBorrowApply = listBorrowApplyInfo(builder);
                stopwatch.stop();
                log.info("申请单逾期归还提醒 查询逾期申请单列表耗时:{}", stopwatch.toString());
                if (CollectionUtils.isEmpty(overdueBorrowApply)) {
                    log.info("资料逾期提醒 未查询到逾期的申请单");
                    return;
                }
                // Grouping by tenant lets each message be sent under the tenant of its
                // application.
                Map<Long, List<BorrowApplyInfo>> overdueBorrowMap = overdueBorrowApply.stream().collect(Collectors.groupingBy(BorrowApplyInfo::getTenantId));
                overdueBorrowMap.forEach((tenantId, borrows) -> {
                    borrows.forEach(borrow -> {
                        Map<String, String> params = Maps.newHashMap();
                        // This is the number of days between the end time and now, and a result of
                        // 0 is reported as 1天, so the message never shows zero days.
                        long expireDay = DateUtil.diffDays(borrow.getApplyEndTime(), DateUtil.nowLocalDateTime());
                        params.put("borrowNo", borrow.getBorrowNo());
                        params.put("expireTime", (expireDay == 0 ? 1 : expireDay) + "天");
                        // Applications without a granting administrator are skipped.
                        if (null != borrow.getAuthUserId()) {
                            boolean sendFlag = MessageSelectEnum.OVERDUE_ADMIN.buildSender(Collections.singletonList(borrow.getAuthUserId()), params)
                                    .send(tenantId);
                            log.info("申请单逾期归还提醒 申请单号:{} 发送给管理员:{} 返回结果:{}", borrow.getBorrowNo(), borrow.getAuthUsername(), sendFlag);
                        }
                    });
                });
            };
            // Pages are processed one after another, in order from 1 up to pages.
            while (pages >= pageNo) {
                task.accept(pageNo);
                pageNo += 1;
            }
        };

        if (isXxlJob) {
            mainRun.run();
        } else {
            redisService.idempotentExecute(key, time, TimeUnit.HOURS, mainRun);
        }
        return Either.right(true);
    }

    /**
     * Looks up an employee by code in the current tenant and returns the combined
     * user-and-organisation result. A code shorter than 3 characters, an unknown user or a non-OK
     * response code is rejected, and any exception is caught and returned as a Left holding its
     * message.
     */
    @Override
    public Either<String, Object> getUserInfo(String userCode) {
        try {
            ValidateUtils.checkArgument(StringUtils.length(userCode) < 3, "员工编号错误");
            IAuthorizedUser authorizedUser = UserInfoHolder.get();
            UserDto userDto = userService.getUser(userCode, authorizedUser.getTenantId());
            ValidateUtils.checkNotNull(userDto, "用户信息不存在或查询异常");
            ResponseEntity responseEntity = userService.getUserAndOrg(authorizedUser.getTenantId(), userDto.getId());
            // When the response code differs from CommonResponse.OK, the service's own message
            // becomes the error text.
            ValidateUtils.checkArgument(!CommonResponse.OK.toString().equals(responseEntity.getCode()), responseEntity.getMessage());
            return Either.right(responseEntity.getResult());
        } catch (Exception e) {
            return Either.left(e.getMessage());
        }
    }

    /**
     * Returns the users holding roleCode within the tenant named by tenantCode. Role codes shorter
     * than 3 characters are rejected, and any exception becomes a Left holding its message.
     */
    @Override
    public Either<String, List<UserDto>> getUserByRoleCode(String tenantCode, String roleCode) {
        try {
            ValidateUtils.checkArgument(StringUtils.length(roleCode) < 3, "角色编号错误");
            List<UserDto> users = userService.getUsersByRoleCode(tenantCode, roleCode);
            return Either.right(users);
        } catch (Exception e) {
            return Either.left(e.getMessage());
        }
    }

    @Override
    public Either<String, Object> getProcessDefinitionApprovals(BaseApprovalContract progressContract) {
        // Asks the current tenant's approval service for the nodes of the process definition
        // described by the contract; exceptions are not caught here.
        Object progressNodes = approvalFactory.createApprovalService(UserInfoHolder.get().getTenantId()).queryProcessDefinitionNodes(progressContract);
        return Either.right(progressNodes);
    }

    /**
     * Returns raw rows keyed by column name, such as tenant_id and apply_end_time, which the
     * reminder methods read through CommonTools.
     */
    private List<Map<String, Object>> listBorrowApply(RequestBuilder builder) {
       return entityService.findAllByCondition(EntityEnum.BORROW_APPLY_INFO, builder.build());
    }

    private List<BorrowApplyInfo> listBorrowApplyInfo(RequestBuilder builder) {
        // Runs the same query, but converts each row with BorrowApplyInfo::fromOQSMap.
        return entityService.findAllByCondition(EntityEnum.BORROW_APPLY_INFO, builder.build(), BorrowApplyInfo::fromOQSMap);
    }

    private long countBorrowApplyInfo(RequestBuilder builder) {
        // Called once per overdue run, to size that run's paging loop.
        return entityService.countByEntityEnum(EntityEnum.BORROW_APPLY_INFO, builder.build()).intValue();
    }

    /**
     * This is the only constructor, so Spring injects all eight collaborators through it.
     */
    public BorrowApprovalFacadeImpl(ApprovalFactory approvalFactory, SystemFacade systemFacade, RedisService redisService, BorrowService borrowService, UserService userService, EntityServiceWrapper entityService, ApprovalOperateLogRepository operateLogRepository, Converter converter) {
        this.approvalFactory = approvalFactory;
        this.systemFacade = systemFacade;
        this.redisService = redisService;
        this.borrowService = borrowService;
        this.userService = userService;
        this.entityService = entityService;
        this.operateLogRepository = operateLogRepository;
        this.converter = converter;
    }
}
