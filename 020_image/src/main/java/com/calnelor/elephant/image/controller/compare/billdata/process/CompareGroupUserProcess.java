/*
 * Collects the users a team leader may see. process reads the tenant's team_relation dictionary,
 * takes the leaderScan item value as a JSON object, maps each of the user's role ids through it,
 * and asks UserUtils for the users holding the resulting role ids. A missing configuration, a user
 * without roles, and roles that map to nothing all give an empty array with the 没有配置团队 message
 * rather than a failure.
 */
package com.calnelor.elephant.image.controller.compare.billdata.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.UserUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.token.domain.IRole;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The users of the current user's team: the team_relation item leaderScan maps a leader's role id
 * to the comma-separated role ids of the team (e.g. {"5":"7,8"}); the users of those roles are
 * answered.
 */
@Service
public class CompareGroupUserProcess extends AbstractProcess<BaseRequest, JSONArray> {

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private UserUtils userUtils;

    @Override
    protected CommonResponse<JSONArray> process(BaseRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // Only the first item whose code is leaderScan counts; other dictionary items are ignored,
        // and when no such item exists the value is null.
        String leaderScan = configDictionaryService.selectItems(user.getTenantId(), "team_relation").stream()
                .filter(item -> "leaderScan".equals(item.getItemCode())).map(ConfigDictionaryItem::getItemValue)
                .findFirst().orElse(null);
        JSONObject configRoles = JSONObject.parseObject(leaderScan);
        Set<IRole> roles = user.getRoles();
        // Covers an absent or empty configuration and a user without roles before any role ids are
        // parsed.
        if (ValidatorUtil.isEmpty(configRoles) || ValidatorUtil.isEmpty(roles)) {
            return CommonResponse.ok("没有配置团队", new JSONArray());
        }
        // Traced: with config {"5":"7,8"} and roles 5 and 9, role 5 gives "7,8" and role 9 gives
        // nothing, which the filter drops, so the query is [7, 8]. Values are split on commas and
        // trimmed. A non-numeric id makes Long.parseLong throw NumberFormatException. distinct
        // removes ids shared by several leader roles.
        List<Long> queryRoles = roles.stream()
                .map(role -> configRoles.getString(String.valueOf(role.getId())))
                .filter(ValidatorUtil::isNotEmpty)
                .flatMap(ids -> Arrays.stream(ids.split(",")).map(s -> Long.parseLong(s.trim())))
                .distinct().collect(Collectors.toList());
        // Reached when none of the user's role ids is a key in the configuration.
        if (queryRoles.isEmpty()) {
            return CommonResponse.ok("没有配置团队", new JSONArray());
        }
        return CommonResponse.ok("成功", userUtils.getUsers(user.getTenantId(), queryRoles));
    }
}
