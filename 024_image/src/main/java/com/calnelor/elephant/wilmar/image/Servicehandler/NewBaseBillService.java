/*
 * Intercepts condition searches for the baseBill entity, or for entities whose parent code is
 * baseBill, and rewrites the query according to the page_code condition before handing the command
 * to the inherited conditionSearch. The logged-in user from UserInfoHolder supplies the tenant and
 * user ids. Each page branch adds filters through one RequestParser built from the request.
 * Depending on the page, those filters come from business rules via generateCondition, from the
 * user's organisation ids, or from a role dictionary. One StopWatch times every phase in a fixed
 * sequence, extra watches time the heavier branches, and all of them are logged after the search.
 */
package com.calnelor.elephant.wilmar.image.Servicehandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.log.LogMqUtils;
import com.calnelor.elephant.basecommon.system.paas.UserUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.expand.BizRuleService;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.util.CommonEntityServiceHandler;
import com.calnelor.elephant.wilmar.image.core.util.RequestParser;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.token.domain.IRole;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

/**
 * 描述:
 * 基础单据表
 **/
@Service
public class NewBaseBillService extends CommonEntityServiceHandler {

    @Autowired
    private DroolsService droolsService;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private UserUtils userUtils;

    @Autowired
    private OpenapiService openapiService;

    @Autowired
    private BizRuleService bizRuleService;

    private static final Logger logger = LoggerFactory.getLogger(LogMqUtils.class);

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('baseBill') || msg.getMetaData().get('parentCode').equals('baseBill')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        // Spring's StopWatch throws IllegalStateException when started while a task is running.
        // The fixed start/stop pairs below keep that alternation whichever branch runs.
        StopWatch watch = new StopWatch("单据耗时统计");
        watch.start("数据初始");
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Only the first value of the first page_code condition is used.
        String pageCode = "";
        //取出page_code
        List<FieldCondition> fieldConditions = cmd.getConditionQueryRequest().getConditions().getFields();
        for(FieldCondition fields : fieldConditions){
            if("page_code".equals(fields.getCode())){
                pageCode = fields.getValue().get(0);
                break;
            }
        }
        // Context passed to the business-rule service in generateCondition. Each page branch adds
        // a status key before calling it.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pageCode",pageCode);
        jsonObject.put("tenantId",authorizedUser.getTenantId());
        //当前登录用户
        jsonObject.put("userId",authorizedUser.getId());
        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
        watch.stop();
        watch.start("SCAN耗时");
        // Scan page: the first requested bill_data_status value becomes the rule status, and the
        // business rules then add filters and sorts for it.
        if(PageCodeEnum.SCAN.getCode().equals(pageCode)){
            List<String> billStatus = requestParser.value("bill_data_status");
            jsonObject.put("status",billStatus.get(0));
            generateCondition(authorizedUser.getTenantId(),jsonObject,requestParser);
        }
        watch.stop();
        watch.start("DOCUMENT_SIGN耗时");
        // Document-sign page: same flow, but the status comes from verify_status.
        if(PageCodeEnum.DOCUMENT_SIGN.getCode().equals(pageCode)){
            List<String> verifyStatus = requestParser.value("verify_status");
            jsonObject.put("status",verifyStatus.get(0));
            generateCondition(authorizedUser.getTenantId(),jsonObject,requestParser);
        }
        watch.stop();
        watch.start("ADVANCE_PAYMENT耗时");
        // Advance-payment page: same flow, with the status taken from prepayment_status.
        if(PageCodeEnum.ADVANCE_PAYMENT.getCode().equals(pageCode)){
            List<String> prepaymentStatus = requestParser.value("prepayment_status");
            jsonObject.put("status",prepaymentStatus.get(0));
            generateCondition(authorizedUser.getTenantId(),jsonObject,requestParser);
        }
        watch.stop();
        watch.start("SCAN_MANAGE耗时");
        // Created on every request so it can always be logged at the end. It holds no tasks when
        // this branch does not run.
        StopWatch scanManageWatch = new StopWatch();
        if (PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode)) {
            scanManageWatch.start("SCAN_MANAGE准备数据");
            List<String> billCheckStatus = requestParser.value("bill_check_status");
            jsonObject.put("status",billCheckStatus.get(0));
            generateCondition(authorizedUser.getTenantId(),jsonObject,requestParser);
            // 开始权限 逻辑
            Set<IRole> roles = authorizedUser.getRoles();
            scanManageWatch.stop();
            scanManageWatch.start("调用数据字典（内部）");
            // Reads the team_relation dictionary items for the tenant. Its checkScan item drives
            // which users' scans the current user may see.
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(authorizedUser.getTenantId(), "team_relation");
            scanManageWatch.stop();
            scanManageWatch.start("权限数据准备");
            // Item codes must be unique, because Collectors.toMap throws IllegalStateException on
            // a duplicate key.
            Map<String, String> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, ConfigDictionaryItem::getItemValue));
            String leaderScan = dictionaryMap.get("checkScan");
            // checkScan holds a JSON object that maps a role id to a comma-separated list of role
            // ids.
            JSONObject configRoles = JSONArray.parseObject(leaderScan);
            List<Long> queryRoles = Lists.newArrayList();
            if (ValidatorUtil.isNotEmpty(configRoles)
                    && ValidatorUtil.isNotEmpty(roles)) {
                //获取所有角色组
                for (IRole role : roles) {
                    // 判断配置项中是否有对应的配置
                    if (configRoles.containsKey(String.valueOf(role.getId()))) {
                        // Example: if the user has roles 5 and 7 and the config is {"5":"10,
                        // 11","7":"11"}, the values are trimmed and parsed into [10, 11, 11]. The
                        // distinct step that follows reduces this to [10, 11].
                        String roleString = configRoles.getString(String.valueOf(role.getId()));
                        //拼装角色
                        queryRoles.addAll(Arrays.asList(roleString.split(",")).stream().map((s ->  Long.parseLong(s.trim()))).collect(Collectors.toList()));
                    }
                }
            }
            queryRoles = queryRoles.stream().distinct().collect(Collectors.toList());
            // Drops the client's scan_user_id filter before the role-based one is added.
            requestParser.removeField("scan_user_id");
            scanManageWatch.stop();
            scanManageWatch.start("权限数据查询");
            if(ValidatorUtil.isNotEmpty(queryRoles)){
                // Resolves the users that hold any of the collected roles in this tenant. Their
                // distinct ids become the scan_user_id filter.
                List<Long> queryIds = userUtils.getUserIds(authorizedUser.getTenantId(), queryRoles);
                queryIds = queryIds.stream().distinct().collect(Collectors.toList());
                if(ValidatorUtil.isNotEmpty(queryIds)){
                    requestParser.field("scan_user_id", ConditionOp.in, queryIds);
                }else {
                    //传递不存在的ID
                    requestParser.field("scan_user_id", ConditionOp.in, 0);
                }
            }else {
                //传递不存在的ID
                requestParser.field("scan_user_id", ConditionOp.eq, 0);
            }
            scanManageWatch.stop();
        }
        watch.stop();
        watch.start("SCAN_GROUP耗时");
        StopWatch scanGroupWatch = new StopWatch();
        if (PageCodeEnum.SCAN_GROUP.getCode().equals(pageCode)) {
            scanGroupWatch.start("SCAN_GROUP准备数据");
            List<String> billCheckStatus = requestParser.value("bill_data_status");
            jsonObject.put("status",billCheckStatus.get(0));
            generateCondition(authorizedUser.getTenantId(),jsonObject,requestParser);
            // Group page: the client's scan_user_id filter is dropped and the organisation scope
            // below takes its place.
            requestParser.removeField("scan_user_id");
            scanGroupWatch.stop();
            scanGroupWatch.start("组织id查询");
            // When the first tuple element is FALSE, org_id is restricted to the returned ids. An
            // empty list returns a zero count and no rows, without searching or logging timings.
            // Any other first element leaves org_id unrestricted.
            Tuple2<Boolean, List<Long>> tuple = openapiService.getCurrentUserOrgIds(authorizedUser.getTenantId(), authorizedUser.getId());
            if(Boolean.FALSE.equals(tuple._1)){
                List<Long> orgIds = tuple._2;
                if(ValidatorUtil.isEmpty(orgIds)){
                    return Either.right(new Tuple2(0, new ArrayList<>()));
                }
                requestParser.field("org_id", ConditionOp.in, orgIds);
            }
            scanGroupWatch.stop();
        }
        if(PageCodeEnum.RE_UPLOAD.getCode().equals(pageCode)){
            // Re-upload page excludes cancelled bills. Its time is counted in the SCAN_GROUP task,
            // which is still running here.
            requestParser.field("bill_data_status", ConditionOp.ne, BillDataStatusEnum.BEEN_CANCELLED.getCode());
        }
        watch.stop();
        watch.start("ALL_COVER耗时");
        StopWatch allCoverWatch = new StopWatch();
        if(PageCodeEnum.ALL_COVER.getCode().equals(pageCode)){
            allCoverWatch.start("ALL_COVER准备数据");
            // All-cover page applies the same organisation rule as the group page, with no status
            // rules.
            Tuple2<Boolean, List<Long>> tuple = openapiService.getCurrentUserOrgIds(authorizedUser.getTenantId(), authorizedUser.getId());
            if(Boolean.FALSE.equals(tuple._1)){
                List<Long> orgIds = tuple._2;
                if(ValidatorUtil.isEmpty(orgIds)){
                    return Either.right(new Tuple2(0, new ArrayList<>()));
                }
                requestParser.field("org_id", ConditionOp.in, orgIds);
            }
            allCoverWatch.stop();
        }
        watch.stop();
        watch.start("COVER_PRINT耗时");
        StopWatch coverPrintWatch = new StopWatch();
        if(PageCodeEnum.COVER_PRINT.getCode().equals(pageCode)){
            coverPrintWatch.start("COVER_PRINT准备数据");
            List<String> billTypeList = requestParser.value("bill_type_code");
            // Cover-print page: if no bill type is requested, it defaults to purchaseBill and
            // bankBill before the organisation rule is applied.
            if(ValidatorUtil.isEmpty(billTypeList)){
                billTypeList = new ArrayList<>();
                billTypeList.add("purchaseBill");
                billTypeList.add("bankBill");
            }
            requestParser.field("bill_type_code", ConditionOp.in, billTypeList);
            Tuple2<Boolean, List<Long>> tuple = openapiService.getCurrentUserOrgIds(authorizedUser.getTenantId(), authorizedUser.getId());
            if(Boolean.FALSE.equals(tuple._1)){
                List<Long> orgIds = tuple._2;
                if(ValidatorUtil.isEmpty(orgIds)){
                    return Either.right(new Tuple2(0, new ArrayList<>()));
                }
                requestParser.field("org_id", ConditionOp.in, orgIds);
            }
            coverPrintWatch.stop();
        }
        watch.stop();
        watch.start("IMAGE_CONFIRM耗时");
        StopWatch imageConfirmWatch = new StopWatch();
        if(PageCodeEnum.IMAGE_CONFIRM.getCode().equals(pageCode)){
            imageConfirmWatch.start("IMAGE_CONFIRM准备数据");
            List<String> billStatus = requestParser.value("bill_data_status");
            // Image-confirm page: the status key is set only when a bill_data_status is requested,
            // so the rules may run without one.
            if(!ValidatorUtil.isEmpty(billStatus)){
                jsonObject.put("status",billStatus.get(0));
            }
            generateCondition(authorizedUser.getTenantId(),jsonObject,requestParser);
            if(ValidatorUtil.isEmpty(billStatus)){
                // Without a requested status, the search defaults to bill_data_status 0 or 3,
                // added after the rule conditions.
                requestParser.field("bill_data_status", ConditionOp.in, Arrays.asList(0,3));
            }
            imageConfirmWatch.stop();
        }
        watch.stop();
        //删除多余字段
        requestParser.removeField("page_code");
        logger.debug("Bill二开查询条件:{}", JSON.toJSONString(cmd));
        watch.start("OQS耗时");
        // Runs the inherited search on cmd only after every requestParser edit above. Its Either,
        // either a Left string or a Right of count and rows, is returned unchanged.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = super.conditionSearch(cmd);
        watch.stop();
        logger.info("总耗时：{}",watch.prettyPrint());
        // The branch watches are printed even when their branch did not run, in which case they
        // show no tasks.
        logger.info("scanManage耗时：{}",scanManageWatch.prettyPrint());
        logger.info("scanGroup耗时：{}",scanGroupWatch.prettyPrint());
        logger.info("converPrint耗时：{}",coverPrintWatch.prettyPrint());
        logger.info("imageConfirm耗时：{}",imageConfirmWatch.prettyPrint());
        return either;
    }

    /**
     * Asks the business-rule service for condition entries based on the tenant and context, then
     * applies them in the order returned. An entry of type field adds a filter, an entry of type
     * sort adds an ordering, and any other type is ignored.
     */
    private void generateCondition(Long tenantId,JSONObject jsonObject,RequestParser requestParser){
        List<Map<String,String>> mapList = bizRuleService.billDataCondition(tenantId,jsonObject);
        for(Map<String,String> map : mapList){
            if("field".equals(map.get("type"))){
                // ConditionOp.valueOf throws IllegalArgumentException when conditionOp does not
                // name a ConditionOp constant. The value is passed as a string.
                requestParser.field(map.get("field"), ConditionOp.valueOf(map.get("conditionOp")), map.get("value"));
            }else if("sort".equals(map.get("type"))){
                requestParser.sort(map.get("field"), map.get("orderBy"));
            }
        }
    }
}
