/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;

import java.util.Map;

/** Turns a row the engine answers (values by field code, with "id") into a record of the class. */
public class HandleResultValueService {

    public Record toRecord(IEntityClass entityClass, Map<String, Object> row) {
        Object id = row.get("id");
        return new Record(id == null ? null : Long.valueOf(id.toString()), entityClass.id(), row);
    }
}
