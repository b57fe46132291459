/*
 * Keeps a ticket's verify status in line with its plane-detail rows. Creating, updating or
 * deleting a ticketPlaneDetail runs the base write and, on success, recomputes the parent ticket's
 * check status. The tenant's ticket_check_content dictionary item for the ticket's invoice type
 * supplies a SpEL expression, evaluated over the ticket map and its detail rows, plus verify
 * fields and a check flag. The outcome is written through TicketFacade only when the status code
 * differs from the stored one.
 */
package com.calnelor.elephant.image.servicehandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketDetailFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.DataBindingPropertyAccessor;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <pre>
 * 票据处理二开
 * </pre>
 *
 */
@Service
public class NewTicketPlaneDetailService extends CommonEntityServiceHandler {

	/**
	 * Loads tickets by tenant and id, and writes the recomputed check fields.
	 */
	private final TicketFacade ticketFacade;

	/**
	 * Reads a detail row to find its parent ticket, and lists a ticket's detail rows for the
	 * expression's #details variable.
	 */
	private final TicketDetailFacade ticketDetailFacade;

	/**
	 * Source of the per-invoice-type verify rules stored under dictionary code
	 * ticket_check_content.
	 */
	private final ConfigDictionaryService configDictionaryService;

	@Override
	public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
		return null;
	}

	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('ticketPlaneDetail')")
	public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
		// The parent ticket is read while the detail row still exists; the ticket's verify status
		// is recomputed only when the base delete succeeds.
		Long ticketId = getTicketId(Long.valueOf(cmd.getId()));
		Either<String, Integer> singleDelete = super.singleDelete(cmd);
		if (singleDelete.isRight()){
			// Null when the detail row was not found before the delete; then no ticket is
			// recomputed.
			if (null != ticketId) {
				checkVerifyStatus(ticketId);
			}
		}
		return singleDelete;
	}

	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('ticketPlaneDetail')")
	public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
		// The parent ticket id arrives under the body key items.id. Without a body or that key,
		// the create is refused with a left message and nothing is written.
		if (null != cmd.getBody() && cmd.getBody().get("items.id") != null) {
			// toString followed by Long.valueOf accepts both a number and numeric text, e.g. 1001
			// or "1001"; other text throws NumberFormatException.
			Long ticketId = Long.valueOf(cmd.getBody().get("items.id").toString());
			// Copying the id into the detail's TICKET_ID field ties the new row to its parent
			// before the base create stores it.
			cmd.getBody().put(EntityMeta.TicketPlaneDetail.TICKET_ID.code(), ticketId);
			Either<String, Long> singleCreate = super.singleCreate(cmd);
			if (singleCreate.isRight()) {
				checkVerifyStatus(ticketId);
			}
			return singleCreate;
		} else {
			return Either.left("保存失败，父单证ID不能为空");
		}
	}

	@Override
	@QueryHandler(condition = "msg.getMetaData().get('code').equals('ticketPlaneDetail')")
	public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
		// The base update runs first and the parent id is looked up afterwards, so the id is the
		// TICKET_ID stored after the change.
		Either<String, Integer> singleUpdate = super.singleUpdate(cmd);
		if (singleUpdate.isRight()){
			Long ticketId = getTicketId(cmd.getId());
			if (null != ticketId) {
				checkVerifyStatus(ticketId);
			}
		}
		return singleUpdate;
	}

	@Override
	public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd){
		return null;
	}

	/**
	 * 获取单证ID
	 */
	private Long getTicketId(Long detailId) {
		// A null or empty map means there is no row for this id, and callers then skip the status
		// recompute.
		Map<String, Object> detailMap = ticketDetailFacade.selectOne(detailId, EntityMeta.TicketPlane.code());
		if (ValidatorUtil.isEmpty(detailMap)) {
			return null;
		}
		// The stored TICKET_ID may be of any type; going through toString lets Long.valueOf parse
		// it.
		return Long.valueOf(detailMap.get(EntityMeta.TicketPlaneDetail.TICKET_ID.code()).toString());
	}


	/**
	 * 校验并更新单证验真状态
	 */
	private void checkVerifyStatus(Long ticketId) {
		//获取用户信息，无用户信息则抛出异常
		IAuthorizedUser authorizedUser = UserInfoHolder.get();
		// The tenant id for both the ticket read and the dictionary read comes from the current
		// user, so a missing user ends with ValidationException.
		if (null == authorizedUser) {
			throw new ValidationException("获取用户信息为空，请重新登陆.");
		}

		//查询单证
		List<Ticket> ticketList = ticketFacade.selectTicketListByIds(authorizedUser.getTenantId(), Arrays.asList(ticketId));
		// With no ticket for this tenant and id, the status is left as it is.
		if (ValidatorUtil.isEmpty(ticketList)) {
			return;
		}
		Ticket ticket = ticketList.get(0);

		//获取表达式
		List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(authorizedUser.getTenantId(), "ticket_check_content");
		// Items are keyed by itemCode. When codes repeat, the first item in the list wins, and an
		// empty or null list gives an empty map.
		Map<String, ConfigDictionaryItem> dictionaryMap = !CollectionUtils.isEmpty(dictionaryItemList) ? dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a,(k1, k2) -> k1)) : Maps.newHashMap();
		ConfigDictionaryItem dictionaryItem = dictionaryMap.get(ticket.getInvoiceType());
		// An invoice type without a dictionary item, or an item with an empty expression, keeps
		// whatever check status the ticket already has.
		if (null == dictionaryItem) {
			return;
		}
		if (ValidatorUtil.isEmpty(dictionaryItem.getVerifyExpression())) {
			return;
		}

		ExpressionParser parser = new SpelExpressionParser();
		// The restricted context reads map entries by name through MapAccessor, reads bean
		// properties only and allows instance method calls. An expression such as #details.size()
		// > 0 is therefore true once the ticket has at least one detail row.
		EvaluationContext context = SimpleEvaluationContext
				.forPropertyAccessors(new MapAccessor(), DataBindingPropertyAccessor.forReadOnlyAccess())
				.withInstanceMethods()
				.build();
		// #obj is the ticket as an OQS map. #details is the list of its detail rows, each wrapped
		// as a JSONObject so map-style access works on them too.
		context.setVariable("obj", ticket.toOQSMap());
		context.setVariable("details", ticketDetailFacade.selectTicketDetail(ticketId, ticket.getTicketCode()).stream().map(item -> new JSONObject(item)).collect(Collectors.toList()));
		boolean verifyExpression = parser.parseExpression(dictionaryItem.getVerifyExpression()).getValue(context, Boolean.class);
		//判断是否可验真
		if (!verifyExpression) {
			// A false expression result marks the ticket NOT_CHECK with a remark and stops.
			updateCheckStatus(ticket, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
			return;
		}

		//表达式返回待校验则进一步判断是否可验真
		JSONArray jsonArray = JSONArray.parseArray(dictionaryItem.getVerifyFields());
		// When verifyFields parses to null, the ticket is also marked NOT_CHECK.
		if (null == jsonArray || jsonArray.size() < 0) {
			updateCheckStatus(ticket, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
			return;
		}
		// The item's checkVerify flag is the last gate: when set, the status returns to DEFAULT
		// with an empty remark; otherwise it becomes NOT_CHECK.
		if (!dictionaryItem.isCheckVerify()) {
			updateCheckStatus(ticket, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
			return;
		} else {
			updateCheckStatus(ticket, CheckStatusEnum.DEFAULT.getCode(), "");
		}
	}


	/**
	 * 更新单证验真状态
	 */
	private void updateCheckStatus(Ticket ticket, Integer checkStatus, String remark) {
		// The stored status is compared as text, e.g. code 1 becomes "1". An equal value skips the
		// write entirely, so the remark and the other check fields stay as they are.
		if (checkStatus.toString().equals(ticket.getCheckStatus())) {
			return;
		}
		// Besides status and remark, the write clears the check task id and user name and sets the
		// check user id to 0.
		Map<String, Object> entityMap = new HashMap<String, Object>();
		entityMap.put(EntityMeta.Ticket.CHECK_STATUS.code(), checkStatus);
		entityMap.put(EntityMeta.Ticket.CHECK_REMARK.code(), remark);
		entityMap.put(EntityMeta.Ticket.CHECK_TASK_ID.code(), "");
		entityMap.put(EntityMeta.Ticket.CHECK_USER_ID.code(), 0L);
		entityMap.put(EntityMeta.Ticket.CHECK_USER_NAME.code(), "");
		// Both the ticket id and the ticket code are passed to identify the ticket to update.
		ticketFacade.updateTicketByParam(ticket.getId(), ticket.getTicketCode(),entityMap);
	}

	public NewTicketPlaneDetailService(TicketFacade ticketFacade,
									TicketDetailFacade ticketDetailFacade,
									ConfigDictionaryService configDictionaryService) {
		this.ticketFacade = ticketFacade;
		this.ticketDetailFacade = ticketDetailFacade;
		this.configDictionaryService = configDictionaryService;
	}
}
