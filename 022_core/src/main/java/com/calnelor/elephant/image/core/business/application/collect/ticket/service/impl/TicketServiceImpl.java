/*
 * Reads and writes ticket records in an entity store, scoped by tenant, bill, image or invoice, by
 * turning criteria into ConditionQueryRequest objects built with RequestBuilder. Three store
 * clients are used side by side: entityService returns vavr Either results that methods fold into
 * empty maps, empty lists or 0 on failure; plainEntityService is addressed by entity code and
 * returns DataCollection rows, counts or single maps; and ultramanDataStoreFacadeWrapper loads
 * entity classes itself and maps rows to Ticket objects. Most methods take an entityCode naming
 * the entity class to query. A base ticket row can also carry the ticket code that names the class
 * holding its full record. Several methods append conditions to a RequestBuilder passed in by the
 * caller, so that builder is changed by the call, and verification results are also folded into a
 * stored JSON snapshot of the ticket's initial values.
 */
package com.calnelor.elephant.image.core.business.application.collect.ticket.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.domain.ConsecutiveQuery;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.elephant.image.core.util.ValidateUtils;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.imagesaas.dict.BackStatus;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.CheckStatus;
import com.calnelor.imagesaas.dict.CommitStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("newReTicketService")
public class TicketServiceImpl implements TicketService {

  /**
   * Loads the base ticket entity class; Optional.get() throws NoSuchElementException when the code
   * is unknown, so callers never receive an empty result from here.
   */
  private IEntityClass entityClass() {
    return entityService.loadByCode(EntityMeta.Ticket.code()).get();
  }

  /**
   * Same lookup for any entity code, for example a ticket code read from a stored row; an unknown
   * code throws from Optional.get().
   */
  private IEntityClass entityClass(String code) {
    return entityService.loadByCode(code).get();
  }

  /**
   * Either-returning client used by the older methods below and by both entityClass helpers.
   */
  private final EntityServiceWrapper entityService;

  /**
   * Client addressed by entity code string, returning DataCollection results, counts and single
   * maps.
   */
  private final PlainEntityServiceWrapper plainEntityService;

  /**
   * Used only by saveLabels, to record the labels chosen by the current user.
   */
  private final TicketDetailService ticketDetailService;

  /**
   * Typed client that loads entity classes by code and maps rows to a target class such as Ticket.
   */
  private final UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper;

  /**
   * 保存标签
   */
  @Override
  public Integer saveLabels(List<Long> ids,List<Long> labelIds) {
    // The message states that more than five labels are not allowed; labelIds is dereferenced here
    // before the emptiness check below, so it must not be null.
    ValidateUtils.checkArgument(labelIds.size() > 5,"标签不能大于5个");
    // Looked up under the literal code "ticket" rather than through entityClass(), and the same
    // class is reused for every id in the loop.
    Optional<IEntityClass> ticketOpt = entityService.loadByCode("ticket");
    if (!ticketOpt.isPresent()) {
      ValidateUtils.throwMessage("单证代码:ticket不存在");
    }
    // Captured before any update so the history entry is tied to the calling user.
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    // Label ids are stored as one comma-joined string, e.g. [3, 7] becomes "3,7".
    String labels = labelIds.stream().map(Objects::toString).collect(Collectors.joining(","));
    Map<String,Object> labelData = Maps.newHashMap();
    // "$NULL$" is the value written to clear the field; with an empty labelIds this map is built
    // but never written, because the loop below then only clears.
    labelData.put("systemLabel.id",CollectionUtils.isEmpty(labelIds) ? "$NULL$" : labels);
    Map<String,Object> emptyLabels = Maps.newHashMap();
    emptyLabels.put("systemLabel.id","$NULL$");
    int rows  = 0;
    // Each ticket is first cleared and then, if labels were given, rewritten, so old labels never
    // survive; rows counts only the second update, so ids [10, 11] with labels [3, 7] give 2 when
    // each update reports 1, while an empty label list clears both tickets and returns 0.
    for (Long id : ids) {
      // 清空
      entityService.updateById(ticketOpt.get(),id,emptyLabels);
      if (CollectionUtils.isNotEmpty(labelIds)) {
        rows  =  rows + entityService.updateById(ticketOpt.get(),id,labelData).get();
      }
    }
    // History is saved once per call, after the loop, even when labelIds is empty.
    ticketDetailService.saveSystemLabelHistory(authorizedUser.getId(),labelIds);
    return rows;
  }

  /**
   * 勾选提交选择单证
   */
  @Override
  public Map<String, Object> selectTicketByCheckTaskId(String checkTaskId) {
    // Only the first matching base ticket row is needed, so a single row is requested.
    ConditionQueryRequest request =
        new RequestBuilder()
            .field(EntityMeta.Ticket.CHECK_TASK_ID.code(), ConditionOp.eq, checkTaskId)
            .pageSize(1)
            .build();
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
        entityService.findByCondition(entityClass(), request);
    // Any store failure or missing match yields an empty map rather than an exception.
    if (either.isLeft()) {
      return new HashMap<>(0);
    }
    if (ValidatorUtil.isEmpty(either.get()._2)) {
      return new HashMap<>(0);
    }
    // The base row supplies the ticket code, which names the entity class holding the full record,
    // and the id to read from it; both fields must be present or toString throws
    // NullPointerException.
    Map<String, Object> entityMap = either.get()._2.get(0);
    Either<String, Map<String, Object>> mapEither =
        entityService.findOne(
            entityClass(entityMap.get(EntityMeta.Ticket.TICKET_CODE.code()).toString()),
            Long.valueOf(entityMap.get(EntityMeta.Ticket.ID.code()).toString()));
    if (mapEither.isLeft()) {
      return new HashMap<>(0);
    }
    return mapEither.get();
  }

  /**
   * 单证验真结果更新
   */
  @Override
  public Integer updateVerifyResult(TicketVerifyInfo ticketVerifyInfo) {
    // The three status fields are written on every call; the response time is the current epoch
    // milliseconds.
    Map<String, Object> param = Maps.newHashMap();
    param.put(EntityMeta.Ticket.CHECK_RESPONSE_TIME.code(), System.currentTimeMillis());
    param.put(EntityMeta.Ticket.CHECK_STATUS.code(), ticketVerifyInfo.getCheckStatus());
    param.put(EntityMeta.Ticket.CHECK_REMARK.code(), ticketVerifyInfo.getCheckRemark());

    // Without data only the three status fields are updated and the initial-value snapshot is left
    // untouched.
    if (ValidatorUtil.isNotEmpty(ticketVerifyInfo.getData())) {
      // Verify values that are empty are skipped so they do not overwrite the stored field;
      // non-empty ones are copied under their own keys.
      ticketVerifyInfo.getData().entrySet().stream()
          .filter(
              r ->
                  // 查验结果数值为空, 不更新原值
                  ValidatorUtil.isNotEmpty(r.getValue()))
          .forEach(r -> param.put(r.getKey(), r.getValue()));

      // Taken from data under the key "remark" and written even when absent or empty, unlike the
      // filtered values above.
      param.put(EntityMeta.Ticket.REMARK.code(), ticketVerifyInfo.getData().get("remark"));
      // Must stay after every other put, because the merge copies the whole param map into the
      // snapshot; it also removes any initial-value entry copied in from data and replaces it with
      // the merged JSON.
      param.put(
          EntityMeta.Ticket.TICKET_INITIAL_VALUE.code(),
          this.mergeRecognAndVerifyResultField(param));
    }
    // Unlike updateTicketByParam, a Left result is not turned into 0; vavr's Either.get() throws
    // NoSuchElementException in that case.
    return entityService
        .updateById(
            this.entityClass(ticketVerifyInfo.getTicketCode()), ticketVerifyInfo.getTicketId(), param)
        .get();
  }


  /**
   * Overlays every entry of param onto the JSON object stored under the initial-value key and
   * returns the new JSON text; the key is removed from param first so the old snapshot is not
   * copied into itself, and a blank value is returned as is after that removal. For example, a
   * stored {"x":1,"y":2} with param x=5 and z=null gives {"x":5,"y":2,"z":null}, because
   * WriteMapNullValue keeps null values as explicit nulls instead of dropping them.
   */
  public String mergeRecognAndVerifyResultField(Map<String, Object> param) {
    String ticketInitValue = StringHelp.safeToString(param.get(EntityMeta.Ticket.TICKET_INITIAL_VALUE.code()));
    param.remove(EntityMeta.Ticket.TICKET_INITIAL_VALUE.code());
    if (StringUtils.isBlank(ticketInitValue)) {
      return ticketInitValue;
    }
    // 初始的字段值; 可覆写
    JSONObject jsonObject = JSONObject.parseObject(ticketInitValue);
    for (Map.Entry<String, Object> entry : param.entrySet()) {
      jsonObject.put(entry.getKey(), entry.getValue());
    }
    // 新覆写的字段值
    return JSONObject.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue);
  }

  /**
   * 更新单证信息
   */
  @Override
  public Integer updateTicketByParam(Long ticketId, String ticketCode, Map<String, Object> entityMap) {
    // A Left result, a store failure, is reported as 0 updated rows.
    Either<String, Integer> integerEither =
        entityService.updateById(entityClass(ticketCode), ticketId, entityMap);
    if (integerEither.isLeft()) {
      return 0;
    }
    return integerEither.get();
  }

  /**
   * 获取单证数据
   */
  @Override
  public List<Map<String, Object>> getBaseTicketListByBillCode(Long tenantId, String billCode) {
    // An empty bill code short-circuits without querying.
    if (ValidatorUtil.isEmpty(billCode)) {
      return Collections.emptyList();
    }
    // Newest scan first.
    ConditionQueryRequest queryRequest = new RequestBuilder()
        .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode)
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .sort(EntityMeta.Ticket.SCAN_TIME.code(), "desc")
        .build();
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass(),
        queryRequest);
    if (tuple2Either.isLeft()) {
      return Collections.emptyList();
    }
    return tuple2Either.get()._2();
  }

  /**
   * 创建base单证
   */
  @Override
  public Long insertTicket(String ticketCode, Map<String, Object> entityMap) {
    // 0L means both "nothing to insert" and "insert failed", so callers cannot tell the two apart.
    if (ValidatorUtil.isEmpty(entityMap)) {
      return 0L;
    }
    Either<String, Long>  longEither = entityService.create(entityClass(ticketCode),entityMap);
    if (longEither.isLeft()) {
      return 0L;
    }
    return longEither.get();
  }

  /**
   * 识别作业添加识别结果获取单证
   */
  @Override
  public List<Ticket> selectBaseTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode) {
    if (ValidatorUtil.isEmpty(imageIds)) {
      return new ArrayList<>();
    }
    // All matches are returned unpaged and unsorted as Ticket objects; the entity class comes from
    // entityService here rather than from ultramanDataStoreFacadeWrapper.load.
    ConditionQueryRequest queryRequest = new RequestBuilder()
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Ticket.IMAGE_ID.code(), ConditionOp.in, imageIds)
        .build();
    return ultramanDataStoreFacadeWrapper.findAllWithoutPageAndSort(entityClass(entityCode),Ticket.class,queryRequest);
  }

  @Override
  public List<Ticket> selectBaseTicketByInvoiceNos(Long tenantId, String billCode, Collection<String> invoiceNos, String entityCode) {
    if (ValidatorUtil.isEmpty(invoiceNos)) {
      return new ArrayList<>();
    }
    // The collection is passed as an array to the in condition; the bill code is not checked for
    // emptiness, unlike the invoice numbers.
    RequestBuilder builder = new RequestBuilder()
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.in, invoiceNos.toArray())
        .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);

    return ultramanDataStoreFacadeWrapper.findAllWithoutPageAndSort(entityClass(entityCode),Ticket.class,builder.build());
  }

  @Override
  public Integer usedAmountZeroTicketInvoice(Long tenantId, String billCode, String entityCode) {
    // Counts tickets of the given ticket code whose used amount is 0; the tenant and bill
    // conditions use the Image field codes while the other two use Ticket codes.
    ConditionQueryRequest queryRequest = new RequestBuilder()
        .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
        .field(EntityMeta.Ticket.USED_AMOUNT.code(), ConditionOp.eq, 0)
        .field(EntityMeta.Ticket.TICKET_CODE.code(), ConditionOp.eq, entityCode)
        .build();
    return plainEntityService.count(entityCode,queryRequest);
  }

  @Override
  public Integer noFinishCalculateTicket(Long tenantId, String billCode,String entityCode) {
    // Counts rows whose calculate status differs from CalculateStatus._1, so 0 means every
    // matching row is at that status.
    ConditionQueryRequest queryRequest = new RequestBuilder()
        .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
        .field(EntityMeta.Image.CALCULATE_STATUS.code(), ConditionOp.ne, CalculateStatus._1.getCode())
        .build();
    return plainEntityService.count(entityCode,queryRequest);
  }

  @Override
  public List<Ticket> selectBaseTicketByBillCode(Long tenantId, String billCode, String entityCode) {
    if (ValidatorUtil.isEmpty(billCode)) {
      return new ArrayList<>();
    }
    ConditionQueryRequest queryRequest = new RequestBuilder()
        .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
        .build();
    
    // Same query shape as the image-id lookup, but the entity class is loaded through the data
    // store facade.
    return ultramanDataStoreFacadeWrapper.findAllWithoutPageAndSort(ultramanDataStoreFacadeWrapper.load(entityCode),Ticket.class,queryRequest);
  }

  @Override
  public List<Map<String, Object>> selectBaseTicketByInvoiceCodeNo(Long tenantId, String invoiceCode, String invoiceNo, String entityCode) {
    // Both values are required; either one empty returns an empty list without querying.
    if (ValidatorUtil.isEmpty(invoiceCode) || ValidatorUtil.isEmpty(invoiceNo)) {
      return new ArrayList<>();
    }

    ConditionQueryRequest queryRequest = new RequestBuilder()
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, invoiceCode)
        .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, invoiceNo)
        .build();

    DataCollection<Map<String, Object>> dataCollection = plainEntityService.findByCondition(entityCode, queryRequest);
    // Returns the rows of one findByCondition call only, unlike the paging loops in the image-id
    // methods below.
    if (dataCollection.getRowNum() <= 0) {
      return new ArrayList<>();
    }

    return dataCollection.getRows();
  }

  @Override
  public List<Map<String, Object>> selectConsecutiveTicket(ConsecutiveQuery query) {
    // 参数合法性验证
    if (ValidatorUtil.isEmpty(query) || ValidatorUtil.isEmpty(query.getEntityCode()) || ValidatorUtil.isEmpty(query.getTenantId())
        || ValidatorUtil.isEmpty(query.getInvoiceCode())) {
      return new ArrayList<>();
    }

    // 判断发票号中是否有为空
    List<String> invoiceNos = Arrays.asList(query.getBeforeInvoiceNo(), query.getAfterInvoiceNo())
        .stream().filter(invoiceNo -> ValidatorUtil.isNotEmpty(invoiceNo)).collect(Collectors.toList());
    if (ValidatorUtil.isEmpty(invoiceNos)) {
      return new ArrayList<>();
    }

    RequestBuilder requestBuilder = new RequestBuilder()
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, query.getTenantId())
        .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, query.getInvoiceCode())
        .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.in, invoiceNos);

    // The bill code narrows the search only when given.
    if (ValidatorUtil.isNotEmpty(query.getBillCode())) {
      requestBuilder.field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, query.getBillCode());
    }

    DataCollection<Map<String, Object>> dataCollection = plainEntityService.findByCondition(query.getEntityCode(), requestBuilder.build());

    if (dataCollection.getRowNum() <= 0) {
      return new ArrayList<>();
    }

    return dataCollection.getRows();
  }

  @Override
  public List<Ticket> selectNeedAutoSubmitTicket(RequestBuilder requestBuilder, String entityCode) {
    // A null builder gives an empty list.
    if (null == requestBuilder) {
      return new ArrayList<>();
    }

    // Appends to the caller's builder, so reusing it adds these conditions again; keeps rows with
    // IS_PUBLIC, COMMIT_STATUS and BACK_STATUS at their _0 codes and CALCULATE_STATUS at _1, and
    // fetches a single page of at most 200 rows, oldest created first.
    requestBuilder
        .field(EntityMeta.Ticket.IS_PUBLIC.code(), ConditionOp.eq, YesNo._0.getCode())
        .field(EntityMeta.Ticket.COMMIT_STATUS.code(), ConditionOp.eq, CommitStatus._0.getCode())
        .field(EntityMeta.Ticket.BACK_STATUS.code(), ConditionOp.eq, BackStatus._0.getCode())
        .field(EntityMeta.Ticket.CALCULATE_STATUS.code(), ConditionOp.eq, CalculateStatus._1.getCode())
        .pageSize(200)
        .sort(EntityMeta.Ticket.CREATE_TIME.code(), "asc");

    ConditionQueryRequest queryRequest = requestBuilder.build();

    DataCollection<Map<String, Object>> dataCollection = plainEntityService.findByCondition(entityCode, queryRequest);
    // Rows are converted with Ticket.fromOQSMap.
    if (dataCollection.getRowNum() > 0) {
      return dataCollection.getRows().stream().map(r -> Ticket.fromOQSMap(r)).collect(Collectors.toList());
    }

    return new ArrayList<>();
  }

  @Override
  public List<Ticket> selectTicketListByIds(Long tenantId, List<Long> ticketIdList) {
    if (ValidatorUtil.isEmpty(ticketIdList)) {
      return new ArrayList<>();
    }

    // Queries the base Ticket entity by id with an empty request, so the tenant is not part of the
    // query.
    DataCollection<Map<String, Object>> dataCollection = plainEntityService.findByConditionWithIds(EntityMeta.Ticket.code(), ticketIdList, new RequestBuilder().build());

    if (dataCollection.getRowNum() <= 0) {
      return new ArrayList<>();
    }

    List<Ticket> ticketList = dataCollection.getRows().stream().map(r -> Ticket.fromOQSMap(r)).collect(Collectors.toList());

    // Tenant scoping is applied in memory: rows of other tenants are dropped, so the result can be
    // shorter than the id list.
    ticketList.removeIf(entity -> !entity.getTenantId().equals(tenantId));

    return ticketList;
  }

  @Override
  public Ticket selectTicketById(Long ticketId) {
    // Null is returned for a null id and for a missing record.
    if (null == ticketId) {
      return null;
    }

    Map<String, Object> entityMap = plainEntityService.findOne(EntityMeta.Ticket.code(), ticketId);
    if (null == entityMap) {
      return null;
    }

    return Ticket.fromOQSMap(entityMap);
  }

  @Override
  public List<Ticket> selectByInvoiceNoCodeParam(Long tenantId, String invoiceNo, String invoceCode, Map<String, Object> paramMap) {

    // Returns empty only when both are empty; when one is given, both conditions are still added
    // with the values as passed.
    if (ValidatorUtil.isEmpty(invoiceNo) && ValidatorUtil.isEmpty(invoceCode)) {
      return new ArrayList<>();
    }

    RequestBuilder requestBuilder = new RequestBuilder()
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, invoceCode)
        .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, invoiceNo);
    // Each extra entry becomes an equality condition on the base Ticket entity.
    if (ValidatorUtil.isNotEmpty(paramMap)) {
      paramMap.entrySet().forEach(r -> requestBuilder.field(r.getKey(), ConditionOp.eq, r.getValue()));
    }
    ConditionQueryRequest queryRequest = requestBuilder.build();
    DataCollection<Map<String, Object>> dataCollection = plainEntityService.findByCondition(EntityMeta.Ticket.code(), queryRequest);
    if (dataCollection.getRowNum() > 0) {
      return dataCollection.getRows().stream().map(r -> Ticket.fromOQSMap(r)).collect(Collectors.toList());
    }
    return new ArrayList<>();
  }

  @Override
  public Integer updateMulti(List<Long> ids, Map<String, Object> entity, String entityCode) {
    // Applies the same field values to every listed id.
    return plainEntityService.updateMulti(entityCode, ids, entity);
  }


  @Override
  public Integer updateMulti(List<Map<String, Object>> entities, String entityCode) {
    // Each map is one row's update, passed straight to the store.
    return plainEntityService.updateMulti(entityCode, entities);
  }

  @Override
  public List<Ticket> selectTicketByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
    if (null == requestBuilder) {
      return new ArrayList<>();
    }
    // The tenant condition uses the BaseBill tenant field code and is appended to the caller's
    // builder.
    requestBuilder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);

    ConditionQueryRequest queryRequest = requestBuilder.build();
    return ultramanDataStoreFacadeWrapper.findAllWithoutPageAndSort(ultramanDataStoreFacadeWrapper.load(entityCode),Ticket.class,queryRequest);
  }

  @Override
  public List<Map<String, Object>> selectTicketMapByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
    List<Map<String, Object>> result = new ArrayList<>();
    if (null == requestBuilder) {
      return result;
    }
    requestBuilder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);

    ConditionQueryRequest queryRequest = requestBuilder.build();

    // Pages through the whole result, advancing pageNo on the request itself; the loop treats
    // getRowNum() as the total match count and stops once the pages fetched cover it, e.g. page
    // size 20 and 45 matches starting at page 1: after page 1 the test is 45 > 20, after page 2 it
    // is 45 > 40, after page 3 45 > 60 fails, so three calls are made.
    DataCollection<Map<String, Object>> dataCollection;
    do {
      dataCollection = plainEntityService.findByCondition(entityCode, queryRequest);
      result.addAll(dataCollection.getRows());

      queryRequest.setPageNo(queryRequest.getPageNo() + 1);
    } while (dataCollection.getRowNum() > (queryRequest.getPageNo() - 1) * queryRequest.getPageSize());

    return result;
  }

  @Override
  public List<Map<String, Object>> selectTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode) {
    if (ValidatorUtil.isEmpty(imageIds)) {
      return new ArrayList<>();
    }

    List<Map<String, Object>> result = new ArrayList<>();

    ConditionQueryRequest queryRequest = new RequestBuilder()
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Ticket.IMAGE_ID.code(), ConditionOp.in, imageIds)
        .build();

    // Same paging loop as selectTicketMapByParams, over the tenant's tickets whose image id is in
    // the list.
    DataCollection<Map<String, Object>> dataCollection;
    do {
      dataCollection = plainEntityService.findByCondition(entityCode, queryRequest);
      result.addAll(dataCollection.getRows());

      queryRequest.setPageNo(queryRequest.getPageNo() + 1);
    } while (dataCollection.getRowNum() > (queryRequest.getPageNo() - 1) * queryRequest.getPageSize());

    return result;
  }

  @Override
  public List<Map<String, Object>> selectReCheckTicketByImageIds(Long tenantId, List<Long> imageIds, String entityCode) {
    if (ValidatorUtil.isEmpty(imageIds)) {
      return new ArrayList<>();
    }

    List<Map<String, Object>> result = new ArrayList<>();

    // Also restricts the check status to the _0 and _3 codes of CheckStatus.
    ConditionQueryRequest queryRequest = new RequestBuilder()
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Ticket.IMAGE_ID.code(), ConditionOp.in, imageIds)
        .field(EntityMeta.Ticket.CHECK_STATUS.code(), ConditionOp.in, Arrays.asList(CheckStatus._0.getCode(), CheckStatus._3.getCode()))
        .build();

    // Same paging loop as above.
    DataCollection<Map<String, Object>> dataCollection;
    do {
      dataCollection = plainEntityService.findByCondition(entityCode, queryRequest);
      result.addAll(dataCollection.getRows());

      queryRequest.setPageNo(queryRequest.getPageNo() + 1);
    } while (dataCollection.getRowNum() > (queryRequest.getPageNo() - 1) * queryRequest.getPageSize());

    return result;
  }

  @Override
  public List<Long> createMulti(List<? extends Ticket> tickets, String entityCode) {
    // Inserts one ticket at a time, loading the entity class on each pass and writing each new id
    // back onto the caller's Ticket object; ids are returned in input order.
    return tickets.stream().map(
        ticket -> {
          Long id = ultramanDataStoreFacadeWrapper.insert(ultramanDataStoreFacadeWrapper.load(entityCode),ticket.toOQSMap());
          ticket.setId(id);
          return id;
        }
    ).collect(Collectors.toList());
  }

  @Override
  public Integer createMultiWithOutId(List<Map<String, Object>> tickets, String entityCode) {
    // One batch call; the store's count result is returned and no ids are set on the maps.
    return ultramanDataStoreFacadeWrapper.insertBatchMap(ultramanDataStoreFacadeWrapper.load(entityCode),tickets);
  }

  @Override
  public Integer deleteMultiByImageIds(List<Long> imageIds, String entityCode) {
    // No tenant condition: every ticket of this entity whose image id matches is deleted.
    ConditionQueryRequest request = new RequestBuilder()
        .field(EntityMeta.Ticket.IMAGE_ID.code(), ConditionOp.in, imageIds)
        .build();
    IEntityClass entityClass = ultramanDataStoreFacadeWrapper.load(entityCode);
    // Matches are found with findByCondition rather than findAllWithoutPageAndSort, then deleted
    // one by one and each deleteById count is summed.
    List<Ticket> tickets = ultramanDataStoreFacadeWrapper.findByCondition(entityClass, Ticket.class, request);
    if (CollectionUtils.isEmpty(tickets)) {
      return 0;
    }

    List<Long> ids = tickets.stream().map(Ticket::getId).collect(Collectors.toList());

    return ids.stream().mapToInt(id -> ultramanDataStoreFacadeWrapper.deleteById(entityClass, id)).sum();
  }

  @Override
  public Integer deleteMulti(List<Long> ids, String entityCode) {
    // Deletes all listed ids in one batch call.
    return ultramanDataStoreFacadeWrapper.deleteBatch(ultramanDataStoreFacadeWrapper.load(entityCode),ids);
  }

  @Override
  public Long countByBillCode(Long tenantId, String billCode, String entityCode) {
    ConditionQueryRequest request = new RequestBuilder()
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode)
        .build();
    // The request is turned into an expression with ExpFactory.createFrom because this count takes
    // an expression.
    return ultramanDataStoreFacadeWrapper.count(ultramanDataStoreFacadeWrapper.load(entityCode),
        ExpFactory.createFrom(request));
  }

  @Override
  public List<Ticket> selectTicketByBillCodes(Long tenantId, List<String> billCodes, String entityCode) {
    // An empty bill code list returns an empty list without querying.
    if (ValidatorUtil.isEmpty(billCodes)) {
      return new ArrayList<>();
    }

    ConditionQueryRequest request = new RequestBuilder()
        .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
        .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.in, billCodes)
        .build();

    return ultramanDataStoreFacadeWrapper.findAllWithoutPageAndSort(ultramanDataStoreFacadeWrapper.load(entityCode),Ticket.class,request);
  }

  @Override
  public List<Map<String, Object>> selectTicketMapByRequestBuilder(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
    if (null == requestBuilder) {
      return new ArrayList<>();
    }

    requestBuilder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);

    // One call only, unlike selectAllTicketMapByRequestBuilder, which fetches every match unpaged.
    DataCollection<Map<String, Object>> dataCollection = plainEntityService.findByCondition(entityCode, requestBuilder.build());

    if (dataCollection.getRowNum() > 0) {
      return dataCollection.getRows();
    }

    return new ArrayList<>();
  }

  @Override
  public List<Map<String, Object>> selectAllTicketMapByRequestBuilder(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
    if (null == requestBuilder) {
      return new ArrayList<>();
    }

    requestBuilder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);

    // Returns every match without paging or sorting.
    return ultramanDataStoreFacadeWrapper.findAllMapWithoutPageAndSort(ultramanDataStoreFacadeWrapper.load(entityCode),
        requestBuilder.build());
  }

  @Override
  public List<Map<String, Object>> selectRepeatTickets(Long tenantId, String ticketCode, Map<String, Object> ticket, String[] fields) {
    // One equality condition per named field, with the value taken from the given ticket; e.g.
    // fields ["a", "b"] match rows equal to the ticket on a and b, and the tenant condition is
    // added by the delegated call, so an empty array matches the whole tenant.
    RequestBuilder requestBuilder = new RequestBuilder();
    for (String field : fields) {
      requestBuilder.field(field, ConditionOp.eq, ticket.get(field));
    }
    return selectAllTicketMapByRequestBuilder(tenantId, requestBuilder, ticketCode);
  }

  @Override
  public Integer deleteOne(Long id, String entityCode) {
    // Deletes a single record by id in the named entity class.
    return ultramanDataStoreFacadeWrapper.deleteById(ultramanDataStoreFacadeWrapper.load(entityCode), id);
  }

  /**
   * Spring supplies the four clients through this constructor.
   */
  public TicketServiceImpl(
      EntityServiceWrapper entityService,
      PlainEntityServiceWrapper plainEntityService,
      TicketDetailService ticketDetailService,
      UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper) {
    this.entityService = entityService;
    this.plainEntityService = plainEntityService;
    this.ticketDetailService = ticketDetailService;
    this.ultramanDataStoreFacadeWrapper = ultramanDataStoreFacadeWrapper;
  }
}
