/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import com.calnelor.ultraman.oqsengine.pojo.reader.IEntityClassReader;

import java.util.Collections;
import java.util.Map;

/** The entity class a query runs on and the request context it runs in. */
public class ExpContext {

    private IEntityClassReader schema;
    private Map<String, Object> context = Collections.emptyMap();

    public ExpContext setSchema(IEntityClassReader schema) {
        this.schema = schema;
        return this;
    }

    public ExpContext withContext(Map<String, Object> context) {
        this.context = context;
        return this;
    }

    public IEntityClassReader getSchema() {
        return schema;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
