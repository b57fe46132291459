/*
 * Runs condition searches for backLog records, limited to the organisations the current user may
 * see. It reads the user from UserInfoHolder and asks OpenapiService for that user's organisation
 * ids. It then returns an empty page, adds an org_id in-filter to the request, or passes the
 * search on unchanged to the parent conditionSearch.
 */
package com.calnelor.elephant.wilmar.image.Servicehandler;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.util.CommonEntityServiceHandler;
import com.calnelor.elephant.wilmar.image.core.util.RequestParser;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NewBackLogService extends CommonEntityServiceHandler {
    @Autowired
    private OpenapiService openapiService;

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('backLog')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        //获取操作用户信息
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        //查询用户权限中可见机构
        Tuple2<Boolean, List<Long>> tuple = openapiService.getCurrentUserOrgIds(authorizedUser.getTenantId(), authorizedUser.getId());
        // Only an explicit FALSE flag limits the search; a TRUE or null flag leaves the request
        // unfiltered.
        if (Boolean.FALSE.equals(tuple._1)) {
            List<Long> orgIds = tuple._2;
            if (ValidatorUtil.isEmpty(orgIds)) {
                // With no visible organisations the result is a zero count and an empty list, e.g.
                // orgIds = [] returns (0, []) without running a query.
                return Either.right(new Tuple2<>(0, new ArrayList<>()));
            }
            RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
            // The org_id in-condition is attached to cmd's condition query request before the
            // parent search below runs.
            requestParser.field("org_id", ConditionOp.in, orgIds);
        }
        return super.conditionSearch(cmd);
    }
}
