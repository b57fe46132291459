/*
 * Single hook through which a caller is handed a monitor point on failure.
 */
package com.calnelor.monitor.sdk.service;

import com.calnelor.monitor.sdk.dto.MonitorPoint;

public interface Callback {

    /**
     * 失败回调
     *
     * @param monitorPoint 监控点数据
     */
    void onFailed(MonitorPoint monitorPoint);
}
