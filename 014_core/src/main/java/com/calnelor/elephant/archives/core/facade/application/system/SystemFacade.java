/*
 * Declares the read operations for system configuration: a list of config settings and one system
 * config, each looked up by a long id.
 */
package com.calnelor.elephant.archives.core.facade.application.system;

import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephantarchives.entity.ConfigSettings;

import java.util.List;

public interface SystemFacade {
    List<ConfigSettings> findAllConfigs(long userId);
    SystemConfig findOneSysConfig(long userId);
}
