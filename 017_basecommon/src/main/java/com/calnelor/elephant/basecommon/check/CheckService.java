package com.calnelor.elephant.basecommon.check;

import java.util.Map;

/**
 * @ClassName CheckService
 * @Description 检测服务
 */
public interface CheckService {

    /**
     *  根据检测类型查询检测点默认值
     */
    Map<String, Map<String, Object>> selectEmptyCheck(String... checkTypes);

    /**
     * 查询检测结果
     */
    Map<String, Map<String, Object>> selectCheck(Map<String, Long> checkIds);

    /**
     * 新增或更新
     */
    Map<String, Long> saveCheck(Map<String, Long> checkIds, Map<String, Map<String, Object>> updateParam);

    /** 删除 **/
    Integer deleteCheck(Map<String, Long> checkIds);

    /** 清空 **/
    Integer cleanCheck(Map<String, Long> checkIds);
}
