// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.switchs;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

/**
 * Feature switches from the configuration: general.switch.KEY is true (open for all), false or
 * missing (closed), or a comma list of the tenant codes or other values it is open for.
 */
public class SwitchService {

    private final Environment environment;

    public SwitchService(Environment environment) {
        this.environment = environment;
    }

    public boolean open(String key, String tenantCode, String extra) {
        String value = StringUtils.trimToEmpty(environment.getProperty("general.switch." + key));
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .anyMatch(v -> v.equals(tenantCode) || v.equals(extra));
    }
}
