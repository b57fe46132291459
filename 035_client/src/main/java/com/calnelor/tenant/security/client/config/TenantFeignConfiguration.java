/*
 * Spring configuration that assembles the tenant Feign client stack: decoders, encoders, the MVC
 * contract and its conversion service, a retryer, an OkHttp-backed client and a per-client
 * builder, plus interceptors that add a token and the current user to outgoing requests. Several
 * beans are built by FeignUtils, and most are marked @Primary so they win over other beans of the
 * same type. The contract takes the conversion service bean by qualifier, and that service is
 * filled first with FeignUtils converters and then by each registered FeignFormatterRegistrar.
 * ClientService and the token interceptor exist only while the auth enable property is true or
 * unset, and the interceptor is built from that ClientService.
 */
package com.calnelor.tenant.security.client.config;

import com.calnelor.tenant.security.client.feign.support.PageJacksonModule;
import com.calnelor.tenant.security.client.feign.support.PageableSpringEncoder;
import com.calnelor.tenant.security.client.feign.support.SortJacksonModule;
import com.calnelor.tenant.security.client.feign.utils.FeignUtils;
import com.calnelor.tenant.security.client.interceptor.TenantTokenRequestInterceptor;
import com.calnelor.tenant.security.client.interceptor.UserContextFeignInterceptor;
import com.calnelor.tenant.security.client.service.ClientService;
import com.calnelor.tenant.security.client.support.OauthClientProperties;

import feign.Contract;
import feign.Feign;
import feign.Request;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;
import feign.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.web.SpringDataWebProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.openfeign.AnnotatedParameterProcessor;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.FeignClientProperties;
import org.springframework.cloud.openfeign.FeignFormatterRegistrar;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ResourceLoader;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.web.client.RestTemplate;

/**
 * The whole configuration is skipped when a TenantFeignConfiguration bean already exists, and it
 * is ordered after Spring Cloud's FeignAutoConfiguration.
 */
@ConditionalOnMissingBean(TenantFeignConfiguration.class)
@EnableFeignClients(
    basePackages = { "com.calnelor" }
)
@AutoConfigureAfter(FeignAutoConfiguration.class)
@EnableConfigurationProperties({ OauthClientProperties.class, SpringDataWebProperties.class,
    FeignClientProperties.class })
@Configuration(
    value = "tenantFeignConfiguration",
    proxyBeanMethods = false
)
public class TenantFeignConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(TenantFeignConfiguration.class);

    public TenantFeignConfiguration() {
        logger.info("TenantFeignConfiguration initialized");
    }

    // With required=false, Spring leaves the field alone when no such beans exist, so the
    // initializer keeps an empty list and feignContract never receives null.
    @Autowired(required = false)
    protected List<AnnotatedParameterProcessor> parameterProcessors = new ArrayList<>();

    // Same empty-list default; every registrar found here is applied in feignConversionService.
    @Autowired(required = false)
    protected List<FeignFormatterRegistrar> feignFormatterRegistrars = new ArrayList<>();

    // May stay null because injection is optional; it is passed as is to
    // FeignUtils.feignEncoderPageable.
    @Autowired(required = false)
    protected SpringDataWebProperties springDataWebProperties;

    // When this is null, feignBuilder sets no Request.Options at all, so Feign's own timeouts
    // apply.
    @Autowired(required = false)
    protected FeignClientProperties feignClientProperties;

    @Primary
    @Bean(value = "tenantDecoder")
    public Decoder feignDecoder() {
        return FeignUtils.feignDecoder();
    }

    @Primary
    @Bean(value = "tenantErrorDecoder")
    public ErrorDecoder errorDecoder() {
        return FeignUtils.errorDecoder();
    }

    // This method and feignEncoderPageable share the bean name tenantEncoder but have opposite
    // class conditions on Pageable, so at most one is registered; both back off if any Encoder
    // bean already exists.
    @Primary
    @Bean(value = "tenantEncoder")
    @ConditionalOnMissingClass("org.springframework.data.domain.Pageable")
    @ConditionalOnMissingBean(Encoder.class)
    public Encoder feignEncoder() {
        return FeignUtils.feignEncoder();
    }

    @Primary
    @Bean(value = "tenantEncoder")
    @ConditionalOnClass(name = "org.springframework.data.domain.Pageable")
    @ConditionalOnMissingBean(Encoder.class)
    public PageableSpringEncoder feignEncoderPageable() {
        return FeignUtils.feignEncoderPageable(springDataWebProperties);
    }

    // Registered only when Spring Data's Page class is on the classpath, as the Sort module below
    // is only when Sort is present.
    @Primary
    @Bean
    @ConditionalOnClass(name = "org.springframework.data.domain.Page")
    public PageJacksonModule pageJacksonModule() {
        return FeignUtils.pageJacksonModule();
    }

    @Primary
    @Bean
    @ConditionalOnClass(name = "org.springframework.data.domain.Sort")
    public SortJacksonModule sortJacksonModule() {
        return new SortJacksonModule();
    }

    // The qualifier ties the contract to the conversion service defined below, not to any other
    // FormattingConversionService in the context.
    @Primary
    @Bean(value = "tenantSpringMvcContract")
    public Contract feignContract(
        ResourceLoader resourceLoader,
        @Qualifier(value = "tenantFormattingConversionService") FormattingConversionService feignConversionService
    ) {
        return FeignUtils.feignContract(resourceLoader, parameterProcessors, feignConversionService);
    }

    @Primary
    @Bean(value = "tenantFormattingConversionService")
    public FormattingConversionService feignConversionService() {
        FormattingConversionService conversionService = new DefaultFormattingConversionService();
        FeignUtils.addConverters(conversionService);
        // Registrars run after the FeignUtils converters are added, in the order of the injected
        // list.
        feignFormatterRegistrars.forEach(feignFormatterRegistrar -> {
            feignFormatterRegistrar.registerFormatters(conversionService);
        });
        return conversionService;
    }

    @Primary
    @Bean
    @ConditionalOnMissingBean(Retryer.class)
    public Retryer feignRetryer() {
        // Failed requests are not retried; this is only the fallback when no other Retryer bean
        // exists.
        return Retryer.NEVER_RETRY;
    }

    @Primary
    @Bean(name = "tenantFeignOkHttpClient")
    public OkHttpClient tenantOkHttpClient(@Qualifier(value = "tenantOkHttpClient") okhttp3.OkHttpClient okHttpClient) {
        return new OkHttpClient(okHttpClient);
    }

    @Primary
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean
    public Feign.Builder feignBuilder(Retryer retryer, @Qualifier(value = "tenantOkHttpClient") okhttp3.OkHttpClient tenantOkHttpClient) {
        Feign.Builder builder = Feign.builder();
        Integer connectionTimeout = null;
        Integer readTimeout = null;
        if(feignClientProperties != null) {
            // Timeouts come only from the "default" entry of the feign client config; per-client
            // entries are not read here.
            FeignClientProperties.FeignClientConfiguration defaultConifg = feignClientProperties.getConfig().get("default");
            if(defaultConifg != null) {
                connectionTimeout = defaultConifg.getConnectTimeout();
                readTimeout = defaultConifg.getReadTimeout();
            }
            // A missing or non-positive value falls back to 10000 ms connect and 60000 ms read;
            // for example connectTimeout 0 with readTimeout 5000 yields options of 10000 and 5000.
            if (connectionTimeout == null || connectionTimeout <= 0) {
                connectionTimeout = 10000;
            }
            if (readTimeout == null || readTimeout <= 0) {
                readTimeout = 60000;
            }
            // Feign's Request.Options takes the connect timeout before the read timeout, and this
            // call passes them in that order; the final true makes requests follow redirects.
            builder = builder.options(new Request.Options(connectionTimeout, TimeUnit.MILLISECONDS, readTimeout, TimeUnit.MILLISECONDS,true));
        }
        // Applied whether or not properties were found; each builder gets a new Feign adapter
        // around the raw client rather than reusing the tenantFeignOkHttpClient bean.
        builder = builder.retryer(retryer).client(new OkHttpClient(tenantOkHttpClient));
        return builder;
    }

    // Created when the auth enable property is "true" or absent; it is given the RestTemplate
    // qualified as tenantRestTemplate.
    @ConditionalOnProperty(name = "xforce.tenant.security.auth.enable", havingValue = "true", matchIfMissing = true)
    @Bean("tenantClientService")
    public ClientService clientService(@Qualifier(value = "tenantRestTemplate") RestTemplate okHttpRestTemplate, OauthClientProperties oauthClientProperties) {
        logger.info("register ClientService");
        return new ClientService(okHttpRestTemplate, oauthClientProperties);
    }

    // Shares the ClientService condition because it needs the tenantClientService bean.
    @ConditionalOnProperty(name = "xforce.tenant.security.auth.enable", havingValue = "true", matchIfMissing = true)
    @Bean(name = "tenantTokenRequestInterceptor")
    public TenantTokenRequestInterceptor tenantTokenRequestInterceptor(@Qualifier(value = "tenantClientService") ClientService clientService) {
        logger.info("init bean: TenantTokenRequestInterceptor");
        return new TenantTokenRequestInterceptor(clientService);
    }

    // Registered without any condition, unlike the token interceptor.
    @Bean(name = "userContextFeignInterceptor")
    public UserContextFeignInterceptor userContextFeignInterceptor() {
        logger.info("init bean: UserContextFeignInterceptor");
        return new UserContextFeignInterceptor();
    }
}
