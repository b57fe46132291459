/*
 * Applies the same tenant hook as the baseBill search to compareBaseBill pages and their child
 * pages. BeanDispatcher selects a DefaultNewBaseBillService for the user's tenant. Its
 * handleConditionSearch result either lets the base condition search run or replaces it with an
 * empty page.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NewCompareBaseBillService extends CommonEntityServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(NewCompareBaseBillService.class);

    private final BeanDispatcher beanDispatcher;

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('compareBaseBill') || msg.getMetaData().get('parentCode').equals('compareBaseBill')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        IAuthorizedUser user = UserInfoHolder.get();
        // The dispatch key is the current user's tenant id, passed along with the page code and
        // the query request.
        Long tenantId = user.getTenantId();
        boolean flag = beanDispatcher.dispatch(tenantId, DefaultNewBaseBillService.class).handleConditionSearch(user, cmd.getPageCode(), cmd.getConditionQueryRequest());
        // On false the result is total 0 with an empty list, and super.conditionSearch is skipped.
        if(!flag){
            return Either.right(new Tuple2<>(0, new ArrayList<>()));
        }else {
            // The full command is logged as JSON only on the path that reaches the base search.
            log.info("compareBill二开查询条件:{}", JSON.toJSONString(cmd));
            return super.conditionSearch(cmd);
        }
    }

    /**
     * The dispatcher is injected through the constructor and held in a final field.
     */
    public NewCompareBaseBillService(BeanDispatcher beanDispatcher){
        this.beanDispatcher = beanDispatcher;
    }
}
