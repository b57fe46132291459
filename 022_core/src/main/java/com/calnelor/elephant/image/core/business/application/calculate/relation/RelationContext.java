/*
 * Carries one relation change to the handlers: tenant, handler config, operation, the record's
 * values before and after, and whether compare data is meant; Lombok setters return the context
 * for chaining.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation;

import cn.hutool.core.collection.ConcurrentHashSet;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RelationContext implements Serializable {
    private Long tenantId;
    private String tenantCode;
    private RelationConfig config;
    private RelationContext.Operator operator;
    private Map<String, Object> oldValue;
    private Map<String, Object> newValue;
    /**
     * A concurrent set that collects the ids of tickets whose relations a handler changed;
     * repeated ids collapse.
     */
    private Set<Long> relationIds = new ConcurrentHashSet<>();
    private boolean isCompare;

    public enum Operator {
        CREATE, UPDATE, DELETE
    }
}
