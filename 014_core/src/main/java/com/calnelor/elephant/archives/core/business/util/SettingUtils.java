/*
 * Makes the Spring-injected MessageSettings reachable from static code by storing this bean in a
 * static field once Spring calls init. getMessageSettings throws NullPointerException if it is
 * called before that.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.calnelor.elephant.archives.core.business.infrastructure.config.properties.MessageSettings;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SettingUtils {

  private static SettingUtils settingUtils;

  @Autowired
  private MessageSettings messageSettings;

  @PostConstruct
  public void init() {
    settingUtils = this;
    settingUtils.messageSettings = messageSettings;
  }

  public static MessageSettings getMessageSettings() {
    return settingUtils.messageSettings;
  }

}
