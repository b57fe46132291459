/*
 * Contract for writing and reading audit rows that record insert, update and delete operations
 * against a code, with a paged lookup and a matching count.
 */
package com.calnelor.elephant.wilmar.image.core.domain.dataoperatelog;

import com.calnelor.elephant.wilmar.image.core.repository.model.DataOperateLogEntity;

import java.util.List;

public interface DataOperateLogService {
    /**
     * The implementation stores type as the row's code and typeValue as its original value.
     */
    int insertOperateLog(Long tenantId, String description, String type, String typeValue, String operator);

    Integer updateOperate(Long tenantId, String description, String code, String originalValue, String changeValue, String operator);

    Integer deleteOperate(Long tenantId, String description, String code, String originalValue, String operator);

    List<DataOperateLogEntity> selectByCode(String code, Integer operateType, int pageNo, int pageSize);

    long countByCode(String code, Integer operateType);
}
