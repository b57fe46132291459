/*
 * Counts pending-submit, exception and warning bills and images for the users holding the roles
 * that the current user's roles map to. The tenant's team_relation dictionary holds, under
 * checkScan or leaderScan, a JSON object from a role id to a comma-separated list of role ids. The
 * current user's roles select entries, whose ids are merged, deduplicated and resolved to users.
 * The four counts are then queried with those users, the entity code and a page constant. An empty
 * role or user list returns the summary without counts.
 */
package com.calnelor.elephant.image.controller.checkbill.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.UserUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillSummaryCount;
import com.calnelor.elephant.image.client.model.GetCountInfoRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.token.domain.IRole;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckBillCountInfoProcess extends AbstractProcess<GetCountInfoRequest, BillSummaryCount> {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private UserUtils userUtils;


    @Override
    protected void check(GetCountInfoRequest request) throws ValidationException {
        super.check(request);
    }

    /**
     * 查询数量包括：1.待提交
     * 2.异常件
     * 3.预警件
     * 4.影像
     */

    @Override
    protected CommonResponse<BillSummaryCount> process(GetCountInfoRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        BillSummaryCount summaryCount = new BillSummaryCount();

        //获取用户角色
        Set<IRole> roles = authorizedUser.getRoles();

        //查询配置关系
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(authorizedUser.getTenantId(), "team_relation");
        // Collectors.toMap throws IllegalStateException when two items share an itemCode, and a
        // null itemValue also makes it throw.
        Map<String,String> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(item-> item.getItemCode(), value-> value.getItemValue()));


        int billConstant = 0;
        String leaderScan = "";
        // The scan management page reads checkScan and passes 2 to the queries. Every other page
        // code, null included, reads leaderScan and passes 0.
        if (PageCodeEnum.SCAN_MANAGE.getCode().equals(request.getPageCode())) {

            leaderScan = dictionaryMap.get("checkScan");
            billConstant = Constants.NUMBER_TWO;
        } else {
            leaderScan = dictionaryMap.get("leaderScan");
            billConstant = Constants.NUMBER_ZERO;
        }

        // This check runs after the dictionary read, so a user without roles still triggers that
        // query.
        if (ValidatorUtil.isEmpty(roles)) {
            return CommonResponse.failed("用户下无角色");
        }

        // The configured text is parsed as an object keyed by role id as a string. When the parse
        // yields nothing or an empty object, no roles are gathered and the empty-roles reply
        // follows.
        JSONObject configRoles = JSONArray.parseObject(leaderScan);
        List<Long> queryRoles = Lists.newArrayList();
        if (ValidatorUtil.isNotEmpty(configRoles)) {

            for(IRole role : roles) {

                if (configRoles.containsKey(String.valueOf(role.getId()))) {

                    String roleString = configRoles.getString(String.valueOf(role.getId()));

                    // Each listed id is trimmed and parsed with Long.parseLong, so a non-numeric
                    // entry throws NumberFormatException. For example, {"10":"21, 22","11":"22"}
                    // with user roles 10 and 11 gives 21, 22, 22, which distinct reduces to 21,
                    // 22.
                    queryRoles.addAll(Arrays.asList(roleString.split(",")).stream().map(s -> Long.parseLong(s.trim()))
                            .collect(Collectors.toList()));
                }
            }
        }
        queryRoles = queryRoles.stream().distinct().collect(Collectors.toList());

        if (ValidatorUtil.isEmpty(queryRoles)) {
            // The reply is ok and carries the fresh summary, whose counts are not set.
            return CommonResponse.ok("查询的角色id为空", summaryCount);
        }


        //查询角色下的用户
        List<Long> queryIds = userUtils.getUserIds(authorizedUser.getTenantId(), queryRoles);
        // Duplicates are removed again, in case the same user id comes back more than once.
        queryIds = queryIds.stream().distinct().collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(queryIds)) {

            return CommonResponse.ok("查询的用户id为空", summaryCount);
        }

        //查询待提交、异常、预警三类数量
        Integer pendingSubmitCount = baseBillService.countBillByTenantIdAndScanUserId(authorizedUser.getTenantId(), queryIds, request.getEntityCode(), billConstant);
        Integer exceptionCount = baseBillService.countExceptionBillByTenantIdAndScanUserId(authorizedUser.getTenantId(), queryIds, request.getEntityCode(), billConstant);
        Integer warningCount = baseBillService.countWarningBillByTenantIdAndScanUserId(authorizedUser.getTenantId(), queryIds, request.getEntityCode(), billConstant);

        //查询影像数量信息
        Integer imageCount = baseBillService.selectTicketImageCount(authorizedUser.getTenantId(), queryIds, request.getEntityCode(), billConstant);

        summaryCount.setPendingSubmitCount(pendingSubmitCount);
        summaryCount.setExceptionCount(exceptionCount);
        summaryCount.setWarningCount(warningCount);
        summaryCount.setImageCount(imageCount);

        return CommonResponse.ok("", summaryCount);
    }
}
