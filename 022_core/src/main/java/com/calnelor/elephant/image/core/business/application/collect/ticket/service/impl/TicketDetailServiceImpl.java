/*
 * Reads, creates, counts and deletes ticket detail records through the entity service, finding
 * each detail entity class by appending "Detail" to a ticket code, and assigns system labels to
 * details. Label assignment runs in order: it loads the detail and "ticket" classes, checks the
 * requested ids against the rows found, clears and rewrites each detail's labels, copies the
 * joined label list onto every parent ticket, then replaces the label history. The lookup methods
 * report a missing entity class as null or an empty list, and a failed query as an empty result or
 * 0.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.service.impl;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.elephant.image.core.util.ValidateUtils;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.imagesaas.entity.SystemLabelsHistory;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * 单证明细业务处理
 *
 */
@Service("newTicketDetailService")
public class TicketDetailServiceImpl implements TicketDetailService {

    /**
     * OQS 实体服务
     */
    private final EntityServiceWrapper entityService;

    /**
     * Used only to delete label history rows in bulk, by entity code and id list.
     */
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;

    /**
     * Suffix joined to a ticket code to form its detail entity code, e.g. "invoice" becomes
     * "invoiceDetail".
     */
    private final String detail = "Detail";

    /**
     * Upper bound on labels per call; saveLabels passes the over-limit case (more than 5) to the
     * argument check.
     */
    public static final int MAX_LABEL = 5;

    @Override
    public Integer saveLabels(String ticketDetailCode, List<Long> ids, List<Long> labelIds) {
        // labelIds.size() is read here, so labelIds must not be null; the later empty checks only
        // matter for an empty list.
        ValidateUtils.checkArgument(labelIds.size() > MAX_LABEL, "标签明细不能大于5个");

        final Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketDetailCode);
        if (!entityOpt.isPresent()) {
            ValidateUtils.throwMessage("单证明细代码:" + ticketDetailCode + "不存在");
        }
        final Optional<IEntityClass> ticketOpt = entityService.loadByCode("ticket");
        if (!ticketOpt.isPresent()) {
            ValidateUtils.throwMessage("单证代码:ticket不存在");
        }
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        final RequestBuilder builder = new RequestBuilder()
                .field("id", ConditionOp.in, ids);
        // Fetches the detail rows for the given ids; their ticket_id values are used below to find
        // the parent tickets.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> detailResult = entityService.findByCondition(entityOpt.get(), builder.build());
        // Vavr's get() throws on a Left, so a failed query ends the call here instead of giving an
        // empty list.
        List<Map<String, Object>> details = detailResult.get()._2();

        // The counts differ when an id has no row or is repeated, e.g. ids [7, 7] find one row
        // against two ids.
        ValidateUtils.checkArgument(details.size() != ids.size(), "明细编号存在错误");
        // Label ids become one comma string, e.g. [3, 8] gives "3,8"; an empty list is written as
        // the "$NULL$" marker instead.
        String labels = labelIds.stream().map(Objects::toString)
                .collect(Collectors.joining(","));
        Map<String, Object> detailData = Maps.newHashMap();
        detailData.put("systemLabel.id", CollectionUtils.isEmpty(labelIds) ? "$NULL$" : labels);
        Map<String, Object> emptyLabels = Maps.newHashMap();
        emptyLabels.put("systemLabel.id", "$NULL$");
        int rows = 0;
        // 先清空明细标签，再写入新标签
        for (Long id : ids) {
            // Clears first so the new value replaces the old one; the clear's result is not added
            // to rows, which counts only label writes and ticket updates.
            entityService.updateById(entityOpt.get(), id, emptyLabels);
            if (CollectionUtils.isNotEmpty(labelIds)) {
                rows += entityService.updateById(entityOpt.get(), id, detailData).get();
            }
        }
        Map<String, Object> main = Maps.newHashMap();
        main.put("all_system_labels", CollectionUtils.isEmpty(labelIds) ? "$NULL$" : labels);

        // A set keeps each parent ticket once even when several selected details share it.
        Set<Long> ticketIds = details.stream()
                .map(d -> GeneralUtil.asLong(d.get("ticket_id")))
                .collect(Collectors.toSet());
        for (Long ticketId : ticketIds) {
            // Overwrites the ticket's all_system_labels with this call's labels; labels on the
            // ticket's other details are not merged in.
            rows += entityService.updateById(ticketOpt.get(), ticketId, main).get();
        }
        // Uses the user read from UserInfoHolder at the start of the call.
        saveSystemLabelHistory(authorizedUser.getId(), labelIds);
        return rows;
    }

    @Override
    public void saveSystemLabelHistory(Long userId, List<Long> labelIds) {
        // With no labels, the existing history is left untouched.
        if (CollectionUtils.isEmpty(labelIds)) {
            return;
        }
        // 先删除数据
        deleteSystemLabelsHistory(labelIds);
        // Writes one history row per label for this user after the old rows for these labels were
        // removed, so each label keeps only this user's newest row.
        for (Long labelId : labelIds) {
            SystemLabelsHistory history = new SystemLabelsHistory();
            history.setUserId(userId);
            history.setLabelId(labelId);
            entityService.create(entityService.loadByCode("systemLabelsHistory").get(), history.toOQSMap());
        }
    }

    /**
     * Removes history rows for the given labels whatever user wrote them, by first listing them
     * and then deleting by their ids.
     */
    public void deleteSystemLabelsHistory(Collection<Long> labelIds) {
        List<SystemLabelsHistory> histories = listSystemLabelsHistory(labelIds);
        if (CollectionUtils.isNotEmpty(histories)) {
            List<Long> ids = histories.stream().map(SystemLabelsHistory::getId).collect(Collectors.toList());
            plainEntityServiceWrapper.deleteMulti("systemLabelsHistory", ids);
        }
    }

    public List<SystemLabelsHistory> listSystemLabelsHistory(Collection<Long> labelIds) {

        final RequestBuilder builder = new RequestBuilder()
                .field("label_Id", ConditionOp.in, labelIds);

        // This overload maps each row to SystemLabelsHistory and returns the tuple directly; the
        // count in _1 is ignored.
        Tuple2<Integer, List<SystemLabelsHistory>> either = entityService.findByCondition(entityService.loadByCode("systemLabelsHistory").get(), builder.build(), SystemLabelsHistory::fromOQSMap);
        return either._2();
    }

    /**
     * Returns null when the detail class is missing, 0 when creation fails, otherwise the new
     * record id.
     */
    @Override
    public Long insertTicketDetail(String ticketCode, Map<String, Object> entityMap) {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode + detail);
        if (!entityOpt.isPresent()) return null;

        Either<String, Long> longEither = entityService.create(entityOpt.get(), BeanUtils.convertJSON(entityMap));
        if (longEither.isLeft()) return 0L;
        return longEither.get();
    }

    /**
     * Gives an empty list both when the detail class is missing and when the query fails, so
     * callers cannot tell these from no details.
     */
    @Override
    public List<Map<String, Object>> selectTicketDetail(Long ticketId, String ticketCode) {

        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode + detail);
        if (!entityOpt.isPresent()) return Collections.emptyList();

        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityOpt.get(), queryRequest);

        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }

        return tuple2Either.get()._2;
    }

    /**
     * Same as selectTicketDetail but matches any of several ticket ids with an in condition.
     */
    @Override
    public List<Map<String, Object>> selectTicketDetailByTicketIds(List<Long> ticketIds, String ticketCode) {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode + detail);
        if (!entityOpt.isPresent()) return Collections.emptyList();
        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.in, ticketIds).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityOpt.get(), queryRequest);
        return tuple2Either.isLeft() ? Collections.emptyList() : tuple2Either.get()._2;
    }

    @Override
    public Integer deleteTicketDetail(List<Long> ticketIds, String ticketCode) {

        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode + detail);
        if (!entityOpt.isPresent()) return null;
        // Page size 10000 limits one call to the details found in that page; more matching rows
        // are not fetched.
        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.in, ticketIds).pageSize(10000).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityOpt.get(), queryRequest);

        if (tuple2Either.isLeft()) {
            return 0;
        }

        // Deletes row by row by id; the results of deleteOne are not checked.
        tuple2Either.get()._2.forEach(r -> entityService.deleteOne(entityOpt.get(), Long.valueOf(r.get("id").toString())));

        // The returned number is the count of rows found, not of deletes that succeeded.
        return tuple2Either.get()._2.size();
    }

    /**
     * Returns null when the detail class is missing; otherwise the count comes straight from the
     * entity service.
     */
    @Override
    public Integer countTicketDetail(Long ticketId, String ticketCode) {

        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode + detail);
        if (!entityOpt.isPresent()) return null;

        ConditionQueryRequest queryRequest = new RequestBuilder().field("ticket_id", ConditionOp.eq, ticketId).build();
        return entityService.count(entityOpt.get(), queryRequest);
    }

    /**
     * Null means the detail class is missing, while an empty map means the lookup by id failed.
     */
    @Override
    public Map<String, Object> selectOne(Long detailId, String ticketCode) {

        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode + detail);
        if (!entityOpt.isPresent()) return null;

        Either<String, Map<String, Object>> mapEither = entityService.findOne(entityOpt.get(), detailId);
        if (mapEither.isLeft()) {
            return new HashMap<>();
        }
        return mapEither.get();
    }

    /**
     * Both wrappers are given by the constructor and held in final fields.
     */
    public TicketDetailServiceImpl(EntityServiceWrapper entityService, PlainEntityServiceWrapper plainEntityServiceWrapper) {
        this.entityService = entityService;
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
    }
}
