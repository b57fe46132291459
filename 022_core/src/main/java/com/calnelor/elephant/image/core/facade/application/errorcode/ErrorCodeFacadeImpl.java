/*
 * Builds each tenant's list of project APIs with their error codes, and clears that cached list
 * when a tenant edits a message. listProjectApiList reuses one RequestBuilder for two queries on
 * the API error code entity. The first query loads standard codes along with their related API
 * fields, and the second loads the tenant's own non-standard codes. Standard rows are grouped by
 * related API id into one ProjectApiDto each, and message() uses a tenant message in place of the
 * standard one when it has the same API and code. editErrorCodeMessage changes a message through
 * the ProjectApi domain object and evicts the cached list.
 */
package com.calnelor.elephant.image.core.facade.application.errorcode;

import com.google.common.collect.Lists;
import com.calnelor.elephant.image.core.business.config.aop.annotation.MainTenant;
import com.calnelor.elephant.image.core.business.enums.RelEnum;
import com.calnelor.elephant.image.core.business.errorcode.ProjectApi;
import com.calnelor.elephant.image.core.business.errorcode.ProjectApiRepository;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.facade.dto.errorcode.ErrorCodeDto;
import com.calnelor.elephant.image.core.facade.dto.errorcode.ProjectApiDto;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.ApiErrorCode;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class ErrorCodeFacadeImpl implements ErrorCodeFacade {

    private static final Logger log = LoggerFactory.getLogger(ErrorCodeFacadeImpl.class);

    private final ProjectApiRepository projectApiRepository;
    private final PlainEntityServiceWrapper entityServiceWrapper;

    /**
     * The result is cached per tenantCode, and each tenant's custom messages are built into its
     * cached list, so editErrorCodeMessage evicts this key after any edit.
     */
    @Override
    @MainTenant
    @Cacheable(cacheNames = "listProjectApiList", key = "#root.args[0]", unless = "#result == null")
    public List<ProjectApiDto> listProjectApiList(String tenantCode) {
        // Each query requests one page with a page size of 10000, so rows past that page are not
        // read.
        RequestBuilder requestBuilder = new RequestBuilder().pageSize(10000);
        // 先查出全局的 接口信息,以及关联关系
        requestBuilder.field(EntityMeta.ApiErrorCode.IS_STANDARD.code(), ConditionOp.eq, true);
        // Selecting every field of the related ProjectApi entity lets each error code row carry
        // its API's path, method, summary and other fields, which are read below through relField.
        requestBuilder.subItem(RelEnum.API_ERRORCODE_RELATION.getRel(), (Collection) this.entityServiceWrapper.loadByCode(EntityMeta.ProjectApi.code()).fields().stream().map(IEntityField::name).collect(Collectors.toSet()));
        // 把IEntityField 准换成Map 返回的Map 有关联关系
        requestBuilder.item((Collection) this.entityServiceWrapper.loadByCode(EntityMeta.ApiErrorCode.code()).fields().stream().map(IEntityField::name).collect(Collectors.toSet()));
        List<Map<String, Object>> dataCollection = this.entityServiceWrapper.findByCondition(EntityMeta.ApiErrorCode.code(), requestBuilder.build()).getRows();
        List<ProjectApiDto> result = Lists.newArrayList();
        // A row with no relation id maps to a null key, which Collectors.groupingBy rejects with a
        // NullPointerException. The grouping is a HashMap, so the order of APIs in the result is
        // not fixed.
        Map<Long, List<Map<String, Object>>> standardCodesByApiId = dataCollection.stream().collect(Collectors.groupingBy(r -> MapUtils.getLong(r, RelEnum.API_ERRORCODE_RELATION.getRelId())));

        // 再查出 租户自定的
        requestBuilder.removeField(EntityMeta.ApiErrorCode.IS_STANDARD.code());
        // The standard condition is removed first so the builder never holds both IS_STANDARD true
        // and false. The item and subItem selections stay, so tenant rows also carry the relation
        // id that message() matches on.
        requestBuilder.field(EntityMeta.ApiErrorCode.IS_STANDARD.code(), ConditionOp.eq, false);
        requestBuilder.field(EntityMeta.ApiErrorCode.TENANT.code(), ConditionOp.eq, tenantCode);
        // Tenant rows are loaded once and scanned in memory for each error code, instead of
        // querying once per code.
        List<Map<String, Object>> tenantErrorCodes = this.entityServiceWrapper.findByCondition(EntityMeta.ApiErrorCode.code(), requestBuilder.build()).getRows();

        standardCodesByApiId.entrySet().stream().forEach(entry -> {
            // Every group holds at least one row, so get(0) is always present, and the API's own
            // fields are read from that row.
            result.add(ProjectApiDto.builder()
                    .apiId(entry.getKey())
                    .path(MapUtils.getString(entry.getValue().get(0), RelEnum.API_ERRORCODE_RELATION.relField(EntityMeta.ProjectApi.API_PATH.code()))) // 赋值接口相关信息
                    .httpMethod(MapUtils.getString(entry.getValue().get(0), RelEnum.API_ERRORCODE_RELATION.relField(EntityMeta.ProjectApi.HTTP_METHOD.code())))
                    .updateTime(MapUtils.getLong(entry.getValue().get(0), RelEnum.API_ERRORCODE_RELATION.relField(EntityMeta.ProjectApi.UPDATE_TIME.code())))
                    .desc(MapUtils.getString(entry.getValue().get(0), RelEnum.API_ERRORCODE_RELATION.relField(EntityMeta.ProjectApi.API_SUMMARY.code())))
                    .updateUserName(MapUtils.getString(entry.getValue().get(0), RelEnum.API_ERRORCODE_RELATION.relField(EntityMeta.ProjectApi.UPDATE_USER_NAME.code())))
                    .pageGroup(MapUtils.getString(entry.getValue().get(0), RelEnum.API_ERRORCODE_RELATION.relField(EntityMeta.ProjectApi.GROUP.code())))
                    .errorCodes(entry.getValue().stream().map(ApiErrorCode::fromOQSMap).map(e -> ErrorCodeDto.builder()
                            .errorCode(e.getCode())
                            .codeFunction(e.getCodeFunction())
                            .message(message(tenantErrorCodes, entry.getKey(), e.getCode(), e.getMessage()))
                            .build()).collect(Collectors.toList())
                    )
                    .build()
            );
        });
        return result;
    }

    /**
     * Scans the tenant rows for one whose relation id equals apiId and whose code equals
     * errorCode, and returns its message, or defaultMessage when none matches. For example, a
     * tenant row with relation id 7, code "E01" and message "Paid" makes API 7 with "E01" return
     * "Paid", while API 8 with "E01" keeps its standard text. getLongValue reads a missing
     * relation id as 0, and findAny picks one row when several match.
     */
    private String message(List<Map<String,Object>> tenantErrorCodes, long apiId, String errorCode, String defaultMessage) {
        return ListUtils.emptyIfNull(tenantErrorCodes).stream().filter(c -> apiId == MapUtils.getLongValue(c, RelEnum.API_ERRORCODE_RELATION.getRelId()) && StringUtils.equals(errorCode,MapUtils.getString(c, EntityMeta.ApiErrorCode.CODE.code())))
                .findAny().map(c -> MapUtils.getString(c, EntityMeta.ApiErrorCode.MESSAGE.code())).orElse(defaultMessage);
    }

    /**
     * Evicts the cache entry keyed by the tenantCode argument, while the message itself is written
     * under the tenant code of the current user taken from UserInfoHolder.
     */
    @Override
    @CacheEvict(cacheNames = "listProjectApiList", key = "#root.args[0]")
    public void editErrorCodeMessage(String tenantCode, long apiId, String errorCode, String message) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ProjectApi projectApi = projectApiRepository.findProjectApi(apiId);
        projectApi.getApiErrorCodes().editTenantErrorCodeMessage(authorizedUser.getTenantCode(), errorCode, message);
    }

    /**
     * Spring injects both collaborators through this constructor.
     */
    public ErrorCodeFacadeImpl(
            ProjectApiRepository projectApiRepository,
            PlainEntityServiceWrapper entityServiceWrapper
    ) {
        this.projectApiRepository = projectApiRepository;
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
