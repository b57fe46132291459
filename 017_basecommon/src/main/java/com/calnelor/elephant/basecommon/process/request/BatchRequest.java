package com.calnelor.elephant.basecommon.process.request;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 批量操作请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BatchRequest extends BaseRequest {

    /**
     * 操作的ID
     */
    private List<Long> ids;
}
