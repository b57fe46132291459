// Stand-in for the xplat data library (com.calnelor.xplatdata), which is not served.
package com.calnelor.xplatdata.base;

/**
 * Base of the generated MyBatis mappers. The standard methods a mapper declares (countByExample,
 * selectByExample[Selective], selectOneByExample, selectByPrimaryKey[Selective], insert[Selective],
 * updateByExample[Selective], updateByPrimaryKey[Selective], deleteByExample, deleteByPrimaryKey,
 * countByEntity, selectByEntity) get their statements from BaseDaoStatements unless a mapper XML
 * already defines them.
 */
public interface BaseDao {
}
