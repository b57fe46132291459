/*
 * Generic reads and writes over entity-engine rows, where each row is named by an entity code such
 * as "salesbill". Every call first resolves the code to its entity class, then converts between
 * engine rows and the caller's type with BeanUtils. Unknown codes and engine failures both surface
 * as IllegalStateException, so a caller gets either a result or an exception.
 */
package com.calnelor.bigproject.in.core.repository;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rows of the input-tax entities; the entity engine keeps them under snake_case field codes.
 */
@Component
public class InEntityRepository {

    @Autowired
    private EntityService entityService;

    private IEntityClass entityClass(String code) {
        // Any method given a code the engine does not know throws here, before any query runs.
        return entityService.loadByCode(code).orElseThrow(() -> new IllegalStateException("no entity " + code));
    }

    /** Rows whose fields equal the values (an array or collection value matches any of its items); pairs of field code and value. */
    public <T> List<T> list(String code, Class<T> type, Object... fieldValues) {
        RequestBuilder builder = new RequestBuilder();
        // Arguments are read two at a time. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            Object value = fieldValues[i + 1];
            // For example, ("status", new Integer[]{0, 1}) becomes status in [0, 1]. An int[] is
            // not an Object[], so it falls through to eq.
            if (value instanceof Object[]) {
                builder.field((String) fieldValues[i], ConditionOp.in, Arrays.asList((Object[]) value));
            } else if (value instanceof Collection) {
                builder.field((String) fieldValues[i], ConditionOp.in, (Collection<?>) value);
            } else {
                builder.field((String) fieldValues[i], ConditionOp.eq, value);
            }
        }
        // The engine answers an Either. Its left side is the error, rethrown as
        // IllegalStateException, and the rows are the second element of its right-hand tuple.
        return BeanUtils.convertObject(entityService.findByCondition(entityClass(code), builder.build())
                .getOrElseThrow(left -> new IllegalStateException(left))._2, type);
    }

    /** The first such row, or null. */
    public <T> T one(String code, Class<T> type, Object... fieldValues) {
        List<T> rows = list(code, type, fieldValues);
        // No order is requested, so when several rows match, the one returned is whichever the
        // engine lists first.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T> T byId(String code, Class<T> type, Long id) {
        // Null when no row has that id.
        return entityService.findOne(entityClass(code), id).map(row -> BeanUtils.convertObject(row, type)).getOrNull();
    }

    /** Creates a row from a bean or a map; returns its id. */
    public Long create(String code, Object value) {
        // The value passes through BeanUtils.convertUnlineJSON first; the tests pass maps already
        // keyed by snake_case codes such as invoice_no.
        return entityService.create(entityClass(code), BeanUtils.convertUnlineJSON(value)).getOrElseThrow(left -> new IllegalStateException(left));
    }

    public int update(String code, Long id, Object value) {
        return entityService.updateById(entityClass(code), id, BeanUtils.convertUnlineJSON(value)).getOrElseThrow(left -> new IllegalStateException(left));
    }

    public int delete(String code, Long id) {
        return entityService.deleteOne(entityClass(code), id).getOrElseThrow(left -> new IllegalStateException(left));
    }
}
