package com.calnelor.elephant.image.core.business.entity;

import java.util.Map;

/**
 * <p>
 * functional describe：ultraman实体转换接口
 * </p>
 */
public interface BaseEntity {

    /** 获取扩展属性 */
    public Map<String, Object> getExt();

    /** 转换成ultraman需要的格式 */
    public Map<String, Object> toOQSMap();
}
