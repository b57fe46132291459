package com.calnelor.elephant.image.core.domain.dataoperatelog;

/**
 * 对基础数据的增删改查操作日志
 */
public interface DataOperateLogService {

    /**
     * 日志入库
     * @param tenantId 租户id
     * @param description 操作描述
     * @param code 可区分数据唯一性的标识
     * @param originalValue 操作前的值
     * @return 操作结果
     */
    int insertOperateLog(Long tenantId,String description,String code,String originalValue,String createUserName);

    /**
     * 日志入库
     * @param tenantId 租户id
     * @param description 操作描述
     * @param code 可区分数据唯一性的标识
     * @param originalValue 操作前的值
     * @param changeValue 操作后的值
     * @param updateUserName 操作人姓名
     * @return 操作结果
     */
    Integer updateOperate(Long tenantId,String description,String code,String originalValue,String changeValue,String updateUserName);

    /**
     * 日志入库
     * @param tenantId 租户id
     * @param description 操作描述
     * @param code 可区分数据唯一性的标识
     * @param originalValue 操作前的值
     * @param deleteUserName 操作人姓名
     * @return 操作结果
     */
    Integer deleteOperate(Long tenantId,String description,String code,String originalValue,String deleteUserName);
}
