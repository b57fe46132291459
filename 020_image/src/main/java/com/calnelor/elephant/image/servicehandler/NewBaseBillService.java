/*
 * Guards condition searches on baseBill pages, and on pages whose parent code is baseBill, with a
 * tenant-specific hook. BeanDispatcher uses the current user's tenant id to pick a
 * DefaultNewBaseBillService implementation. That implementation's handleConditionSearch verdict
 * decides whether the base search runs or an empty page is returned.
 */
package com.calnelor.elephant.image.servicehandler;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.elephant.image.servicehandler.newbasebill.DefaultNewBaseBillService;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NewBaseBillService extends CommonEntityServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(NewBaseBillService.class);

    private final BeanDispatcher beanDispatcher;

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('baseBill') || msg.getMetaData().get('parentCode').equals('baseBill')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        IAuthorizedUser user = UserInfoHolder.get();
        // A missing user stops the search with ValidationException, because the tenant id used for
        // dispatch comes from the user.
        if(null == user){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        Long tenantId = user.getTenantId();
        boolean flag = beanDispatcher.dispatch(tenantId, DefaultNewBaseBillService.class).handleConditionSearch(user, cmd.getPageCode(), cmd.getConditionQueryRequest());
        if(!flag){
            // A false verdict short-circuits with total 0 and an empty list, so the base search is
            // never called.
            return Either.right(new Tuple2<>(0, new ArrayList<>()));
        }else {
            // Every allowed search serializes the whole command to JSON for this info log.
            log.info("Bill二开查询条件:{}", JSON.toJSONString(cmd));
            return super.conditionSearch(cmd);
        }
    }

    public NewBaseBillService(BeanDispatcher beanDispatcher) {
        this.beanDispatcher = beanDispatcher;
    }
}
