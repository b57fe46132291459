/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A query by SQL over an entity class: whereSql (starting "AND ...", possibly with an ORDER BY)
 * and selectSegmentSql name a field's stored value as jsonfields.&lt;field id&gt;S (text) or
 * jsonfields.&lt;field id&gt;L (number).
 */
public class SelectBySql {

    private final EntityUp entity;
    private final int pageNo;
    private final int pageSize;
    private final List<QueryFieldsUp> queryFields;
    private final String whereSql;
    private final String selectSegmentSql;

    private SelectBySql(Builder b) {
        this.entity = b.entity;
        this.pageNo = b.pageNo;
        this.pageSize = b.pageSize;
        this.queryFields = b.queryFields;
        this.whereSql = b.whereSql;
        this.selectSegmentSql = b.selectSegmentSql;
    }

    public EntityUp getEntity() {
        return entity;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<QueryFieldsUp> getQueryFields() {
        return queryFields;
    }

    public String getWhereSql() {
        return whereSql;
    }

    public String getSelectSegmentSql() {
        return selectSegmentSql;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private EntityUp entity;
        private int pageNo;
        private int pageSize;
        private final List<QueryFieldsUp> queryFields = new ArrayList<>();
        private String whereSql = "";
        private String selectSegmentSql = "";

        public Builder setEntity(EntityUp entity) {
            this.entity = entity;
            return this;
        }

        public Builder setPageNo(int pageNo) {
            this.pageNo = pageNo;
            return this;
        }

        public Builder setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder addAllQueryFields(List<QueryFieldsUp> fields) {
            queryFields.addAll(fields);
            return this;
        }

        public Builder setWhereSql(String whereSql) {
            this.whereSql = whereSql;
            return this;
        }

        public Builder setSelectSegmentSql(String selectSegmentSql) {
            this.selectSegmentSql = selectSegmentSql;
            return this;
        }

        public SelectBySql build() {
            return new SelectBySql(this);
        }
    }
}
