/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

/** Dictionaries, page settings and parent-child lookups. */
public interface EntityServiceEx {

    List<DictItem> findDictItems(String enumId, String enumCode);

    List<DictItem> findDictItemsByCode(String code, String enumCode);

    /** The entity classes shown on a page (the tenant sees the application's settings). */
    List<UltPageBoItem> findPageBos(String pageCode, String tenantCode);

    /** A child entity shares its parent's id, so the child part of parent entity parentId. */
    Either<String, Map<String, Object>> findOneByParentId(IEntityClass entityClass, IEntityClass parentEntityClass, long parentId);
}
