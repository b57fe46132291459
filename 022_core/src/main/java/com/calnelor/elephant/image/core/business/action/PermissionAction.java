/*
 * Supplies region lists to data-rule checks. Each action takes the current user from
 * UserInfoHolder and has imageOrgUtils fill a new JSONObject with region fields for that user's
 * tenant and id. It then reads one field and splits it on commas. The two methods repeat the whole
 * lookup on every call and keep nothing between calls.
 */
package com.calnelor.elephant.image.core.business.action;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.util.ImageOrgUtils;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.datarule.action.annotation.DataRuleAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PermissionAction {

    private static final Logger log = LoggerFactory.getLogger(PermissionAction.class);

    private final ImageOrgUtils imageOrgUtils;

    @DataRuleAction(code = "rootRegion", name = "根组织权限")
    public List<String> rootRegion() {
        IAuthorizedUser user = UserInfoHolder.get();
        JSONObject obj = new JSONObject();
        imageOrgUtils.setRegion(user.getTenantId(), obj, user.getId());

        // The field holds a comma-separated string, so "r1,r2" becomes ["r1","r2"].
        // StringUtils.split drops empty tokens, so "r1,,r2" gives the same two entries.
        String rootRegion = obj.getString(EntityMeta.Ticket.ROOT_REGION.code());
        log.info("用户id：{}, rootRegion:{}", user.getId(), rootRegion);
        // A missing or blank field yields an empty list instead of null. Otherwise Arrays.asList
        // returns a fixed-size list.
        if (StringUtils.isBlank(rootRegion)) {
            return new ArrayList<>();
        }
        return Arrays.asList(StringUtils.split(rootRegion, ","));
    }

    @DataRuleAction(code = "customRegion", name = "自定义组织权限")
    public List<String> customRegion() {
        IAuthorizedUser user = UserInfoHolder.get();
        JSONObject obj = new JSONObject();
        imageOrgUtils.setRegion(user.getTenantId(), obj, user.getId());

        // This is the same lookup as rootRegion but reads the custom region key.
        String customRegion = obj.getString(EntityMeta.Ticket.CUSTOM_REGION.code());
        log.info("用户id：{}, customRegion:{}", user.getId(), customRegion);
        if (StringUtils.isBlank(customRegion)) {
            return new ArrayList<>();
        }
        return Arrays.asList(StringUtils.split(customRegion, ","));
    }

    public PermissionAction(ImageOrgUtils imageOrgUtils) {
        this.imageOrgUtils = imageOrgUtils;
    }

}
