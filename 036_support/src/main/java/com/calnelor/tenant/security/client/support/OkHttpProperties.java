/*
 * Holds HTTP client settings that Spring Boot binds from properties under the xforce.client.okhttp
 * prefix. Each field starts at its matching DEFAULT_ constant, so any key left unset keeps that
 * value. Binding goes through the setters, and other code reads the values through the getters.
 */
package com.calnelor.tenant.security.client.support;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "xforce.client.okhttp")
public class OkHttpProperties {

  /**
   * default max connections.
   */
  public static final int DEFAULT_MAX_CONNECTIONS = 200;

  /**
   * 15 * 60L gives 900. With the SECONDS unit below, that is 15 minutes, and the L suffix makes
   * the product a long.
   */
  public static final long DEFAULT_TIME_TO_LIVE = 15 * 60L;

  public static final TimeUnit DEFAULT_TIME_TO_LIVE_UNIT = TimeUnit.SECONDS;

  public static final boolean DEFAULT_DISABLE_SSL_VALIDATION = false;

  public static final boolean DEFAULT_FOLLOW_REDIRECTS = true;

  /**
   * 2 * 1000 gives 2000. No unit is stored for this value, so the code that reads it decides the
   * unit.
   */
  public static final int DEFAULT_CONNECTION_TIMEOUT = 2 * 1000;


  /**
   * Holds each property name as a string that matches its field name. The private constructor
   * stops instances from being created.
   */
  public static final class Fields {

    private Fields() {
    }

    public static final String disableSslValidation = "disableSslValidation";

    public static final String maxConnections = "maxConnections";

    public static final String timeToLive = "timeToLive";

    public static final String timeToLiveUnit = "timeToLiveUnit";

    public static final String followRedirects = "followRedirects";

    public static final String connectionTimeout = "connectionTimeout";

  }

  /**
   * Starts as false, so SSL validation stays on unless the property sets this to true.
   */
  private boolean disableSslValidation = DEFAULT_DISABLE_SSL_VALIDATION;

  private int maxConnections = DEFAULT_MAX_CONNECTIONS;

  /**
   * Has meaning only together with timeToLiveUnit, so changing one alone changes the effective
   * duration.
   */
  private long timeToLive = DEFAULT_TIME_TO_LIVE;

  private TimeUnit timeToLiveUnit = DEFAULT_TIME_TO_LIVE_UNIT;

  private boolean followRedirects = DEFAULT_FOLLOW_REDIRECTS;

  private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;

  public void setDisableSslValidation(boolean disableSslValidation) {
    this.disableSslValidation = disableSslValidation;
  }

  /**
   * The value is not checked, so zero or a negative number reaches whatever consumes it.
   */
  public void setMaxConnections(int maxConnections) {
    this.maxConnections = maxConnections;
  }

  public void setTimeToLive(long timeToLive) {
    this.timeToLive = timeToLive;
  }

  public void setTimeToLiveUnit(TimeUnit timeToLiveUnit) {
    this.timeToLiveUnit = timeToLiveUnit;
  }

  public void setFollowRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
  }

  public void setConnectionTimeout(int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public boolean isDisableSslValidation() {
    return disableSslValidation;
  }

  public int getMaxConnections() {
    return maxConnections;
  }

  public long getTimeToLive() {
    return timeToLive;
  }

  public TimeUnit getTimeToLiveUnit() {
    return timeToLiveUnit;
  }

  public boolean isFollowRedirects() {
    return followRedirects;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }
}
