/*
 * Base for entity service handlers that decide by page code whether a search request concerns
 * them. A request matches when the subclass's page set contains the page code taken from the
 * request parameters, or the one taken from the command body, both read through CommonSupport.
 */
package com.calnelor.elephant.archives.handler;

import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceHandler extends DefaultEntityServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(AbstractServiceHandler.class);

    /**
     * 接受的页面
     *
     * @return 页面编码
     */
    abstract Collection<String> pages();

    boolean isNotMatched(ConditionSearchCmd cmd) {
        return !isMatched(cmd);
    }

    protected boolean isMatched(ConditionSearchCmd cmd) {
        // A null or empty page set never matches, so a subclass returning null is never selected
        // through this check.
        if (CollectionUtils.isEmpty(pages())) {
            return false;
        }
        // CommonSupport is looked up from the Spring context on every call rather than injected.
        CommonSupport commonSupport = SpringContextUtils.getBean(CommonSupport.class);

        return pages().contains(commonSupport.getPageCodeFromParam()) || pages().contains(commonSupport.getPageCodeFromBody(cmd));
    }

}
