/*
 * Restricts condition searches to the organizations the logged-in user belongs to, as reported by
 * UserCenterFacade for the user's tenant and ID. wrap and wrapSub add organization filters to a
 * ConditionSearchCmd and fall back to a tenant filter that matches nothing. unWrap strips the
 * top-level org_id and tenant_id conditions again. Each call reads the current user from
 * UserInfoHolder, so it must run where that holder is populated.
 */
package com.calnelor.elephant.archives.handler.auth;

import com.calnelor.domain.org.OrgDto;
import com.calnelor.elephant.archives.core.business.util.JsonUtils;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.facade.adapter.usercenter.UserCenterFacade;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OrgAuthWrapper {


    private final UserCenterFacade userCenterFacade;

    public ConditionSearchCmd wrap(ConditionSearchCmd cmd){

        IAuthorizedUser user = UserInfoHolder.get();
        Long tenantId = user.getTenantId();

        List<Long> orgIds = userCenterFacade.getOrgs(tenantId,user.getId())
                .stream().map(OrgDto::getOrgId).collect(Collectors.toList());

        log.info("当前用户:{} orgids:{}",JsonUtils.toJsonString(user),JsonUtils.toJsonString(orgIds));

        // With at least one organization, the request gets org_id in the user's organizations plus
        // tenant_id equal to the user's tenant. A user with no organizations gets no rows instead
        // of unfiltered ones.
        if(CollectionUtils.isNotEmpty(orgIds)){
            RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
            requestParser.field("org_id", ConditionOp.in,orgIds).field("tenant_id", ConditionOp.eq,tenantId);

        }else{
            //设置默认机构
            setDefaultUser(cmd);
        }
        return cmd;
    }

    public void wrapSub(ConditionSearchCmd cmd,String subEntityCode){

        IAuthorizedUser user = UserInfoHolder.get();
        Long tenantId = user.getTenantId();

        List<Long> orgIds = userCenterFacade.getOrgs(tenantId,user.getId())
                .stream().map(OrgDto::getOrgId).collect(Collectors.toList());

        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
        // Here the fallback depends on the sub-entity code, not on the organization list: a
        // non-blank code always gets the org_id filter, even when the list is empty.
        if (StringUtils.isNotBlank(subEntityCode)){
            requestParser.subField(subEntityCode,"org_id", ConditionOp.in,orgIds);
        }else{
            //设置默认机构
            setDefaultUser(cmd);
        }
    }


    private void setDefaultUser(ConditionSearchCmd cmd){

        // 按不存在的租户过滤，使查询结果为空
        FieldCondition orgCondition = new FieldCondition();
        orgCondition.setCode("tenant_id");
        orgCondition.setOperation(ConditionOp.eq);
        orgCondition.setValue(Collections.singletonList("-1"));

        // Assumes the request already holds a mutable field list. The condition is appended and
        // does not replace any existing tenant_id condition.
        cmd.getConditionQueryRequest().getConditions().getFields().add(orgCondition);
    }
    public ConditionSearchCmd unWrap(ConditionSearchCmd cmd){
        List<FieldCondition> conditions = cmd.getConditionQueryRequest().getConditions().getFields();
        if (CollectionUtils.isNotEmpty(conditions)) {
            // Also removes tenant_id or org_id conditions that the caller set itself, not only
            // those added by wrap.
            conditions.removeIf(c -> "org_id".equals(c.getCode()) || "tenant_id".equals(c.getCode()));
        }
        return cmd;
    }

    public List<Long> getUserOrgIds(){
        IAuthorizedUser user = UserInfoHolder.get();
        Long tenantId = user.getTenantId();

        return userCenterFacade.getOrgs(tenantId,user.getId())
                .stream().map(OrgDto::getOrgId).collect(Collectors.toList());
    }

    public OrgAuthWrapper(UserCenterFacade userCenterFacade) {
        this.userCenterFacade = userCenterFacade;
    }
}
