/*
 * Request body that carries a cache type string; Lombok generates its accessors, and equality
 * ignores BaseRequest's fields.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class CacheRequest extends BaseRequest{
    /**
     * 缓存类型
     */
    private String cacheType;
}
