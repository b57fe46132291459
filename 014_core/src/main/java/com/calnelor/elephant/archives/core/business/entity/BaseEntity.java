package com.calnelor.elephant.archives.core.business.entity;

import java.util.Map;

/**
 * 需要保存到OQS的实体必须实现该接口
 */
public interface BaseEntity {

    /**
     * 获取实体拓展字段
     * @return 实体拓展字段
     */
    Map<String,Object> getExt();

    /**
     * 设置拓展字段
     * @param ext 拓展字段
     */
    void setExt(Map<String,Object> ext);

    /**
     * 根据类生成OQS索引
     * @return 索引
     */
    Map<String,Object> toOQSMap();
}
