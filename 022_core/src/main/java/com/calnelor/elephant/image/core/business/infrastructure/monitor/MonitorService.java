/*
 * A Spring service bean whose only member is a static SLF4J logger bound to this class.
 */
package com.calnelor.elephant.image.core.business.infrastructure.monitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MonitorService {
    private static final Logger log = LoggerFactory.getLogger(MonitorService.class);
}
