package com.calnelor.ultraman.oqsengine.sdk.business.meta;

/**
 * 聚合操作的Query的创建.
 */
public class AggregationBuilder {
}
