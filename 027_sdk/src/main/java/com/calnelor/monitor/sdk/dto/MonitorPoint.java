package com.calnelor.monitor.sdk.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Fields left empty are filled by MonitorFacade before export: traceId, clientId and env are
 * always overwritten or normalised, ip and businessTime only when empty or zero.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class MonitorPoint {

    /**
     * Sent as the "version" span attribute and in the monitor log line of every point.
     */
    public static final String VERSION = "0.0.1";

    /**
     * 主链路名称
     */
    private String chainMainName;

    /**
     * 子链路名称
     */
    private String chainSubName;
    /**
     * traceId 监控时根据当前span自动填充
     */
    private String traceId;
    /**
     * 事件类型 尽量使用英文+"-" 的格式
     */
    private String eventType;
    /**
     * 指标数据 指标code->指标值列表
     */
    private Map<String, List<String>> indexData;
    /**
     * 开始和结束时间差值，毫秒值
     */
    private long interval;
    /**
     * 租户id
     */
    private String tenantId;
    /**
     * 结果状态 true or false
     */
    private boolean success;
    /**
     * 状态码
     */
    private String statusCode;
    /**
     * 状态消息
     */
    private String statusMessage;
    /**
     * 客户端标识 监控时设置为应用id+uuid
     */
    private String clientId;
    /**
     * ip地址 不传就自动获取
     */
    private String ip;
    /**
     * 服务部署环境 dev prod 等
     */
    private String env;
    /**
     *  业务发生的时间戳  不传就自动获取本机时间
     */
    private long businessTime;
    /**
     * 业务数据
     */
    private Map<String, String> traceData;

}
