/*
 * Builds one OkHttp client from OkHttpProperties, plus a RestTemplate that sends its requests
 * through that client, so both share one connection pool and timeout setup.
 */
package com.calnelor.tenant.security.client.support;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * The HTTP client the tenant-service clients share, set by OkHttpProperties, and a RestTemplate
 * over it.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(OkHttpProperties.class)
public class TenantOkHttpConfiguration {

    /**
     * Only the connect timeout is set, in milliseconds, so read and write timeouts keep OkHttp's
     * defaults. maxConnections caps the idle connections kept in the pool, and each idle
     * connection is dropped after timeToLive in timeToLiveUnit.
     */
    @Bean(name = "tenantOkHttpClient")
    public OkHttpClient tenantOkHttpClient(OkHttpProperties properties) {
        return new OkHttpClient.Builder()
                .connectTimeout(properties.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .followRedirects(properties.isFollowRedirects())
                .connectionPool(new ConnectionPool(properties.getMaxConnections(), properties.getTimeToLive(), properties.getTimeToLiveUnit()))
                .build();
    }

    /**
     * With proxyBeanMethods off, calling tenantOkHttpClient() here would build a second client, so
     * the existing bean is injected by qualifier instead.
     */
    @Bean(name = "tenantRestTemplate")
    public RestTemplate tenantRestTemplate(@Qualifier("tenantOkHttpClient") OkHttpClient tenantOkHttpClient) {
        return new RestTemplate(new OkHttp3ClientHttpRequestFactory(tenantOkHttpClient));
    }
}
