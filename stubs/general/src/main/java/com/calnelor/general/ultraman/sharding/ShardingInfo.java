// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.ultraman.sharding;

import lombok.Builder;
import lombok.Getter;

/** Which tenant's shard a data call is for. */
@Getter
@Builder
public class ShardingInfo {
    private String tenantCode;
}
