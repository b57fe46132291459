/*
 * Builds the Sensors Analytics client bean from properties under the xforce.sensor prefix, and
 * only when xforce.sensor.enable is "true". init chooses a debug consumer or a batching consumer
 * based on isDebug and wraps it in a SensorsAnalytics instance. It then registers super properties
 * for product line and environment on the client. Because of destroyMethod, Spring calls shutdown
 * on the client when the context closes.
 */
package com.calnelor.elephant.basecommon.monitor;

import com.sensorsdata.analytics.javasdk.ISensorsAnalytics;
import com.sensorsdata.analytics.javasdk.SensorsAnalytics;
import com.sensorsdata.analytics.javasdk.bean.SuperPropertiesRecord;
import com.sensorsdata.analytics.javasdk.consumer.BatchConsumer;
import com.sensorsdata.analytics.javasdk.consumer.Consumer;
import com.sensorsdata.analytics.javasdk.consumer.DebugConsumer;
import com.sensorsdata.analytics.javasdk.exceptions.InvalidArgumentException;

import lombok.Data;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 神策埋点配置
 */
@Component
@ConditionalOnProperty(prefix = "xforce.sensor", name = "enable", havingValue = "true")
@ConfigurationProperties("xforce.sensor")
@Data
public class SensorsConfig {
    /**
     * 环境
     */
    private String env;
    /**
     * 服务器地址
     */
    private String serverUrl;
    /**
     * 单次发送事件的数量限制
     */
    private int bulkSize;
    /**
     * 单次请求发送的超时时间（秒）
     */
    private int timeoutSec;
    /**
     * 缓存最大消息数量
     */
    private int maxCacheSize;
    /**
     * 是否抛出异常
     */
    private boolean throwException;
    /**
     * 是否开启debug模式
     */
    private boolean isDebug;
    /**
     * debug模式下，是否要将数据入库
     */
    private boolean isWriteData;



    @Bean(destroyMethod = "shutdown")
    public ISensorsAnalytics init() throws InvalidArgumentException {
        Consumer consumer;
        // In debug mode only serverUrl and isWriteData apply; bulkSize, timeoutSec, maxCacheSize
        // and throwException are used only by the batch consumer.
        if (isDebug) {
            consumer = new DebugConsumer(serverUrl, isWriteData);
        } else {
            consumer = new BatchConsumer(serverUrl, bulkSize, timeoutSec, maxCacheSize, throwException);
        }
        ISensorsAnalytics sa = new SensorsAnalytics(consumer);
        // Super properties are attached by the client to each tracked event; product_env takes the
        // configured env value.
        SuperPropertiesRecord propertiesRecord = SuperPropertiesRecord.builder()
                .addProperty("product_line", "进项产品线").addProperty("product_env", env).build();
        sa.registerSuperProperties(propertiesRecord);
        return sa;
    }
}
