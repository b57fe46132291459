/*
 * Runs after the account-manager page's attachment search and passes the returned rows to
 * CommonSupport.setExceptionList, which works on them after the search; nothing is done before the
 * search.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 附件 分页查询拦截器
 */
@Component
@MetaCodeInterceptor(entity = EntityEnum.ATTACHEMENT)
public class AttachmentSearchInterceptor extends AbsPageSearchStrategyInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AttachmentSearchInterceptor.class);

    /**
     * Helper shared with the other interceptors, which use the same exception-list step.
     */
    private final CommonSupport commonSupport;


    /**
     * 查询之后 设置异常列表
     * @param cmd
     * @param either
     */
    @PageInterceptor(pageCode = ConfigPageCodeEnum.ACCOUNT_MANAGER, strategy = StrategyEnum.AFTER)
    public void afterAccountManager(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either){
        // Needs a Right result, as vavr's get() on a Left throws; the command itself is not used.
        commonSupport.setExceptionList(either.get()._2);
    }

    /**
     * Constructor injection of the helper.
     */
    public AttachmentSearchInterceptor(CommonSupport commonSupport) {
        this.commonSupport = commonSupport;
    }
}
