// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.cmd;

import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionQueryRequest;

public class ConditionSearchCmd extends MetaDataLikeCmd {

    private final ConditionQueryRequest conditionQueryRequest;
    private final String pageCode;

    public ConditionSearchCmd(String boId, ConditionQueryRequest conditionQueryRequest, String version, String pageCode) {
        super(boId, version);
        this.conditionQueryRequest = conditionQueryRequest;
        this.pageCode = pageCode;
    }

    public ConditionQueryRequest getConditionQueryRequest() {
        return conditionQueryRequest;
    }

    public String getPageCode() {
        return pageCode;
    }
}
