/*
 * Scopes for tree queries; Scope has the single constant CHILDREN.
 */
package com.calnelor.api.model;

/**
 * 树查询范围
 */
public interface TreeModel {

    enum Scope {
        CHILDREN
    }

    enum OrgScope {
    }
}
