/*
 * Wires up the autoscan feature: one listener bean that either does nothing or runs the real scan,
 * a servlet served at /request_mappings, and a Feign client for the route service. Whether the
 * scan runs depends on the enabled switch in AutoScanProperties. The Feign client is built from
 * the qualified tenant OkHttp client, the resource loader received through setResourceLoader, and
 * the optional SpringDataWebProperties, with a token interceptor added only when one exists.
 */
package com.calnelor.tenant.security.autoscan.config;

import com.calnelor.api.global.autoscan.AutoscanApi;
import com.calnelor.tenant.security.autoscan.listener.AutoScanApplicationContextListener;
import com.calnelor.tenant.security.autoscan.servlet.AutoScanRequestMappingsServlet;
import com.calnelor.tenant.security.client.feign.utils.FeignUtils;

import feign.Feign;
import feign.RequestInterceptor;
import feign.okhttp.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.web.SpringDataWebProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ResourceLoader;

/**
 * Declaring the missing-bean condition on its own class means a second definition of this
 * configuration is skipped. The configuration is also ordered after the one named
 * tenantFeignConfiguration.
 */
@ConditionalOnMissingBean(TenantAutoScanConfiguration.class)
@Configuration("tenantAutoScanConfiguration")
@AutoConfigureAfter(name = "tenantFeignConfiguration")
@EnableConfigurationProperties(AutoScanProperties.class)
public class TenantAutoScanConfiguration implements ResourceLoaderAware {

    private static final Logger logger = LoggerFactory.getLogger(TenantAutoScanConfiguration.class);

    private final SpringDataWebProperties springDataWebProperties;

    private final AutoScanProperties autoScanProperties;

    /**
     * Base URL that every AutoscanApi call is sent to; the default applies when the property is
     * absent.
     */
    @Value("${xforce.tenant.service.route_service:http://route-mgmt:8080}")
    private String routeServiceUrl;

    private ResourceLoader resourceLoader;

    /**
     * SpringDataWebProperties is optional, so this field may be null and is passed to
     * FeignUtils.of as it is.
     */
    public TenantAutoScanConfiguration(@Autowired(required = false) SpringDataWebProperties springDataWebProperties,
                                       AutoScanProperties autoScanProperties) {
        this.springDataWebProperties = springDataWebProperties;
        this.autoScanProperties = autoScanProperties;
        logger.info("TenantAutoScanConfiguration initialized");
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Bean(name = "autoScanApplicationContextListener")
    public ApplicationListener autoScanApplicationContextListener(){
        // A missing properties object or an unset flag counts as off, so only an explicit true
        // builds the scanner; for example, enabled left null gives the no-op listener.
        if(autoScanProperties == null || autoScanProperties.getEnabled() == null || !autoScanProperties.getEnabled()){
            logger.info("Autoscan,开关未打开。");
            // The listener bean exists in both branches, but this one ignores every refresh event.
            return (ApplicationListener<ContextRefreshedEvent>) event -> {};
        }else{
            logger.info("Autoscan,开关已经打开。");
            return new AutoScanApplicationContextListener(autoScanProperties);
        }
    }

    @Bean(name = "autoScanRequestMappingsServlet")
    public AutoScanRequestMappingsServlet autoScanRequestMappingsServlet(){
        return new AutoScanRequestMappingsServlet();
    }

    @Bean
    public ServletRegistrationBean getServletRegistrationBean(AutoScanRequestMappingsServlet autoScanRequestMappingsServlet){
        // The servlet answers only at the exact path /request_mappings.
        ServletRegistrationBean bean = new ServletRegistrationBean(autoScanRequestMappingsServlet);
        bean.addUrlMappings("/request_mappings");
        return bean;
    }

    /**
     * Adapts the plain OkHttp client into the Feign client type that FeignUtils.of expects.
     */
    private OkHttpClient client(okhttp3.OkHttpClient okHttpClient) {
        return new OkHttpClient(okHttpClient);
    }

    @Bean
    public AutoscanApi routeApi(
            @Autowired @Qualifier("tenantOkHttpClient") okhttp3.OkHttpClient tenantOkHttpClient,
            @Autowired(required = false) @Qualifier("tenantTokenRequestInterceptor") RequestInterceptor requestInterceptor) {

        Feign.Builder builder = FeignUtils.of(client(tenantOkHttpClient), resourceLoader, springDataWebProperties);
        // When no tenantTokenRequestInterceptor bean exists, the builder is used without any added
        // interceptor.
        if(requestInterceptor!=null){
            builder.requestInterceptor(requestInterceptor);
        }
        return builder.target(AutoscanApi.class,routeServiceUrl);
    }
}
