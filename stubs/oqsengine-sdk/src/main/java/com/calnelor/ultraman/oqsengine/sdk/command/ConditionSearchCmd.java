/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.command;

import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

/** A search by a request, or by a query tree (useTree). */
public class ConditionSearchCmd extends AbstractCmd {

    private final ConditionQueryRequest conditionQueryRequest;
    private final ExpRel tree;
    private final String pageCode;

    public ConditionSearchCmd(String boId, ConditionQueryRequest conditionQueryRequest, String version, String pageCode) {
        super(boId, version);
        this.conditionQueryRequest = conditionQueryRequest;
        this.tree = null;
        this.pageCode = pageCode;
    }

    public ConditionSearchCmd(String boId, ExpRel tree, String version, String pageCode) {
        super(boId, version);
        this.conditionQueryRequest = null;
        this.tree = tree;
        this.pageCode = pageCode;
    }

    public ConditionQueryRequest getConditionQueryRequest() {
        return conditionQueryRequest;
    }

    public ExpRel getTree() {
        return tree;
    }

    public boolean isUseTree() {
        return tree != null;
    }

    public String getPageCode() {
        return pageCode;
    }
}
