/*
 * Stores per-tenant overrides of API error messages in an entity store, with each instance scoped
 * to the one project API passed to its constructor. Editing a message first looks for a
 * non-standard row that matches the tenant, the error code and the API. If that row exists, its
 * message is replaced and the whole row is written back by id. If it does not, the standard row
 * for that code and API is copied into a new tenant-owned row that carries the new message. The
 * entity service wrapper is looked up from the Spring context on each use through a supplier.
 */
package com.calnelor.elephant.image.core.business.errorcode.impl;

import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.business.enums.RelEnum;
import com.calnelor.elephant.image.core.business.errorcode.ApiErrorCodes;
import com.calnelor.elephant.image.core.business.errorcode.ErrorCode;
import com.calnelor.elephant.image.core.business.errorcode.ProjectApi;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ApiErrorCodesDB implements ApiErrorCodes {

  /**
   * The id of this API scopes every query through the API-error-code relation field, so one
   * instance never reads or writes rows that belong to another API.
   */
  private final ProjectApi projectApi;

  /**
   * The bean is resolved each time get() is called, not at construction, so an instance created
   * with new only needs the Spring context to be ready when its methods run.
   */
  private Supplier<PlainEntityServiceWrapper> entityServiceSupplier = () ->
      SpringCtxUtil.getBean(PlainEntityServiceWrapper.class);


  @Override
  public List<ErrorCode> getErrorCodes(String tenantCode) {

    PlainEntityServiceWrapper entityServiceWrapper = entityServiceSupplier.get();

    return null;
  }

  @Override
  @MainTenant
  public void editTenantErrorCodeMessage(String tenantCode, String errorCode, String message) {
    Map<String, Object> errorCodeForTenant = getApiErrorCodeForTenant(tenantCode, errorCode);
    // The lookup helper returns an empty map rather than null when there is no match, so an empty
    // map here means the tenant has no override yet for this code under this API.
    if (MapUtils.isEmpty(errorCodeForTenant)) {
      createApiErrorCodeForTenant(tenantCode, errorCode, message);
    } else {
      // The stored row map is changed and sent back whole, so every field except the message keeps
      // its stored value.
      errorCodeForTenant.put(EntityMeta.ApiErrorCode.MESSAGE.code(), message);
      PlainEntityServiceWrapper entityServiceWrapper = entityServiceSupplier.get();
      entityServiceWrapper.updateById(EntityMeta.ApiErrorCode.code(),
          MapUtils.getLong(errorCodeForTenant, EntityMeta.ApiErrorCode.ID.code()),errorCodeForTenant);
    }
  }

  /**
   * 创建该租户的定制error message
   * @param tenantCode 租户
   * @param errorCode 错误码
   * @param message   错误消息
   */
  private void createApiErrorCodeForTenant(String tenantCode, String errorCode, String message) {
    PlainEntityServiceWrapper entityServiceWrapper = entityServiceSupplier.get();
    // Filters on code, API relation and standard flag together pick out the standard row; only the
    // first row is used even though up to 10000 can be returned.
    RequestBuilder requestBuilder = new RequestBuilder().pageSize(10000);
    requestBuilder.field(EntityMeta.ApiErrorCode.CODE.code(), ConditionOp.eq, errorCode);
    requestBuilder.field(RelEnum.API_ERRORCODE_RELATION.getRelId(), ConditionOp.eq, projectApi.getId());
    requestBuilder.field(EntityMeta.ApiErrorCode.IS_STANDARD.code(), ConditionOp.eq, true);
    List<Map<String, Object>> rows = entityServiceWrapper
        .findByCondition(EntityMeta.ApiErrorCode.code(), requestBuilder.build()).getRows();
    // A tenant can only override a code that already exists as a standard entry for this API;
    // otherwise a ValidationException stops the edit.
    if (CollectionUtils.isEmpty(rows)) {
      throw new ValidationException(("此操作没有此errorCode配置"));
    }
    // The first standard row serves as a template, so its code, relation and other fields carry
    // over into the tenant copy.
    Map<String, Object> map = rows.get(0);
    map.put(EntityMeta.ApiErrorCode.IS_STANDARD.code(), false);
    map.put(EntityMeta.ApiErrorCode.TENANT.code(), tenantCode);
    map.put(EntityMeta.ApiErrorCode.MESSAGE.code(), message);
    // The id is removed so that create makes a new record and leaves the standard row untouched;
    // without this step the copy would carry the standard row's id.
    map.remove(EntityMeta.ApiErrorCode.ID.code());
    entityServiceWrapper.create(EntityMeta.ApiErrorCode.code(), map);
  }

  /**
   * 获取租户是否有此标准码，是否有此message
   * 非标准 + 租户专属 + 处于该API下
   * @param tenantCode 租户
   * @param errorCode 错误码
   * @return map map
   */
  private Map<String, Object> getApiErrorCodeForTenant(String tenantCode, String errorCode) {
    PlainEntityServiceWrapper entityServiceWrapper = entityServiceSupplier.get();
    RequestBuilder requestBuilder = new RequestBuilder().pageSize(10000);
    // Filters mirror the create query, except that the flag is false and a tenant filter is added,
    // so a standard row never matches here.
    requestBuilder.field(EntityMeta.ApiErrorCode.IS_STANDARD.code(), ConditionOp.eq, false);
    requestBuilder.field(EntityMeta.ApiErrorCode.TENANT.code(), ConditionOp.eq, tenantCode);
    requestBuilder.field(EntityMeta.ApiErrorCode.CODE.code(), ConditionOp.eq, errorCode);
    requestBuilder.field(RelEnum.API_ERRORCODE_RELATION.getRelId(), ConditionOp.eq, projectApi.getId());
    List<Map<String, Object>> rows = entityServiceWrapper
        .findByCondition(EntityMeta.ApiErrorCode.code(), requestBuilder.build()).getRows();
    // 查询该租户的
    if (CollectionUtils.isNotEmpty(rows)) {
      return rows.get(0);
    }
    // The shared empty map is immutable, and the caller only tests whether it is empty and never
    // writes into it.
    return Collections.EMPTY_MAP;
  }

  /**
   * 该api下的tenant端微码 标准码+租户所有
   * @param projectApi projectApi
   */
  public ApiErrorCodesDB(ProjectApi projectApi) {
    // Each instance is bound to one ProjectApi for its whole life, since the field is final.
    this.projectApi = projectApi;
  }
}
