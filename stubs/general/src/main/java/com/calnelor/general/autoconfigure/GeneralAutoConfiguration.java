// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.autoconfigure;

import com.calnelor.general.alarm.service.AlarmService;
import com.calnelor.general.common.ApplicationContextHolder;
import com.calnelor.general.core.collect.CollectAspect;
import com.calnelor.general.core.collect.SensorsService;
import com.calnelor.general.core.common.copier.MapCopier;
import com.calnelor.general.core.switchs.SwitchService;
import com.calnelor.general.core.util.SpringCtxUtil;
import com.calnelor.general.message.MessageFactory;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.ultraman.oqsengine.sdk.autoconfigurer.SdkConfiguration;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.mail.javamail.JavaMailSender;

/** The beans of the general library. */
@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(SdkConfiguration.class)
public class GeneralAutoConfiguration {

    @Bean
    public static ApplicationContextHolder generalApplicationContextHolder() {
        return new ApplicationContextHolder();
    }

    @Bean
    public static SpringCtxUtil generalSpringCtxUtil() {
        return new SpringCtxUtil();
    }

    @Bean
    @ConditionalOnMissingBean(name = "generalOkHttpClient")
    public OkHttpClient generalOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .connectionPool(new ConnectionPool(30, 5, TimeUnit.MINUTES))
                .build();
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean({EntityService.class, EntityFacade.class})
    public UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper(EntityService entityService, EntityFacade entityFacade) {
        return new UltramanDataStoreFacadeWrapper(entityService, entityFacade);
    }

    @Bean
    @ConditionalOnMissingBean
    public MapCopier generalMapCopier() {
        return new MapCopier();
    }

    @Bean
    @ConditionalOnMissingBean
    public SwitchService generalSwitchService(Environment environment) {
        return new SwitchService(environment);
    }

    @Bean
    @ConditionalOnMissingBean
    public MessageFactory generalMessageFactory(ObjectProvider<JavaMailSender> mailSender,
                                         @Value("${spring.mail.username:#{null}}") String from) {
        return new MessageFactory(mailSender, from);
    }

    @Bean
    @ConditionalOnMissingBean
    public SensorsService generalSensorsService() {
        return new SensorsService();
    }

    @Bean
    public CollectAspect generalCollectAspect(SensorsService sensorsService) {
        return new CollectAspect(sensorsService);
    }

    @Bean
    @ConditionalOnMissingBean
    public AlarmService generalAlarmService() {
        return new AlarmService();
    }
}
