/*
 * Collects the same eight values as PrptQueryParam through chained calls and copies them into a
 * new PrptQueryParam on build. Instances come only from the static factory because the constructor
 * is private.
 */
package com.calnelor.elephant.base.template.engine.prpt;

import com.calnelor.elephant.base.template.engine.common.enums.OutPutType;

import java.util.Map;

public final class PrptQueryParamBuilder {
    private OutPutType prptType;
    private String prptId;
    private String prptPath;
    private Map<String, Object> params;
    private String desPath;
    private int queryLimit;
    private int queryPage;
    private int queryPageSize;

    private PrptQueryParamBuilder() {
    }

    /**
     * Fields left unset stay null, or 0 for the ints, and are copied as such.
     */
    public static PrptQueryParamBuilder aPrdQueryParam() {
        return new PrptQueryParamBuilder();
    }

    public PrptQueryParamBuilder withPrptType(OutPutType prptType) {
        this.prptType = prptType;
        return this;
    }

    public PrptQueryParamBuilder withPrptId(String prptId) {
        this.prptId = prptId;
        return this;
    }

    public PrptQueryParamBuilder withPrptPath(String prptPath) {
        this.prptPath = prptPath;
        return this;
    }

    public PrptQueryParamBuilder withParams(Map<String, Object> params) {
        this.params = params;
        return this;
    }

    public PrptQueryParamBuilder withDesPath(String desPath) {
        this.desPath = desPath;
        return this;
    }

    public PrptQueryParamBuilder withQueryLimit(int queryLimit) {
        this.queryLimit = queryLimit;
        return this;
    }

    public PrptQueryParamBuilder withQueryPage(int queryPage) {
        this.queryPage = queryPage;
        return this;
    }

    public PrptQueryParamBuilder withQueryPageSize(int queryPageSize) {
        this.queryPageSize = queryPageSize;
        return this;
    }

    /**
     * Each call creates a new PrptQueryParam, so one builder can produce several requests; the
     * parameter map is passed by reference, not copied, so later changes to it show in every
     * request built from it.
     */
    public PrptQueryParam build() {
        PrptQueryParam prdQueryParam = new PrptQueryParam();
        prdQueryParam.setPrptType(prptType);
        prdQueryParam.setPrptId(prptId);
        prdQueryParam.setPrptPath(prptPath);
        prdQueryParam.setParams(params);
        prdQueryParam.setDesPath(desPath);
        prdQueryParam.setQueryLimit(queryLimit);
        prdQueryParam.setQueryPage(queryPage);
        prdQueryParam.setQueryPageSize(queryPageSize);
        return prdQueryParam;
    }
}
