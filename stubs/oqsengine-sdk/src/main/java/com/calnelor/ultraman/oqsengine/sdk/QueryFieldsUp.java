/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk;

/** A field a query returns: its code and id. */
public class QueryFieldsUp {

    private final String code;
    private final long id;

    private QueryFieldsUp(String code, long id) {
        this.code = code;
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public long getId() {
        return id;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String code;
        private long id;

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public QueryFieldsUp build() {
            return new QueryFieldsUp(code, id);
        }
    }
}
