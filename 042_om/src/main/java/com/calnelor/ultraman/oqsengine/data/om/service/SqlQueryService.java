/*
 * Contract for SQL-based reads on an entity class. findRecordsBySql returns either error text or a
 * total with rows, and translateQuerySql maps a query string for that entity class.
 */
package com.calnelor.ultraman.oqsengine.data.om.service;

import com.calnelor.ultraman.oqsengine.data.om.vo.SqlQueryRequest;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

/**
 * sql 查询
 */
public interface SqlQueryService {

    Either<String, Tuple2<Integer, List<Map<String, Object>>>> findRecordsBySql(IEntityClass entityClass, SqlQueryRequest sqlCondition);

    String translateQuerySql(IEntityClass entityClass, String querySql);
}
