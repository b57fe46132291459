/*
 * Spring binds the xforce.pass properties onto these fields at startup, matching each property by
 * relaxed name, so token-url fills tokenUrl and verfiy-result-url fills verfiyResultUrl; unset
 * properties stay null.
 */
package com.calnelor.elephant.basecommon.system.pass;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 旧版pass平台接口配置：地址中的 {tenant-id}/{tenantId}、{task-id} 在调用时替换
 */
@Data
@Component
@ConfigurationProperties(prefix = "xforce.pass")
public class SystemPassSettings {
    private String clientId;
    private String secret;
    private String tokenUrl;
    private String imageRegionUrl;
    private String imageResultUrl;
    private String logisticsTrackUrl;
    private String logisticsEorderUrl;
    private String verifyRequestUrl;
    private String verfiyResultUrl;
}
