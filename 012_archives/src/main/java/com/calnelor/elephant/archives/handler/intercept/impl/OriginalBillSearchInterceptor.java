/*
 * After an account-manager page search on original bills, passes the returned rows to
 * CommonSupport.setExceptionList. That method returns nothing, so any effect it has on the page
 * comes through the passed row list. The same page code is also handled by the original-ticket
 * interceptor, for its own entity.
 */
package com.calnelor.elephant.archives.handler.intercept.impl;

import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.handler.CommonSupport;
import com.calnelor.elephant.archives.handler.intercept.AbsPageSearchStrategyInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.MetaCodeInterceptor;
import com.calnelor.elephant.archives.handler.intercept.annotation.PageInterceptor;
import com.calnelor.elephant.archives.handler.intercept.enums.ConfigPageCodeEnum;
import com.calnelor.elephant.archives.handler.intercept.enums.StrategyEnum;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@MetaCodeInterceptor(entity = EntityEnum.ORIGINAL_BILL)
@Slf4j
public class OriginalBillSearchInterceptor extends AbsPageSearchStrategyInterceptor {

    private final CommonSupport commonSupport;

    /**
     * Only the row list from the result is used; the search command is ignored.
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.ACCOUNT_MANAGER, strategy = StrategyEnum.AFTER)
    public void afterAccountManager(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> result){
        commonSupport.setExceptionList(result.get()._2);
    }

    /**
     * Spring passes CommonSupport through this constructor, and the final field is set only here.
     */
    public OriginalBillSearchInterceptor(CommonSupport commonSupport) {
        this.commonSupport = commonSupport;
    }
}
