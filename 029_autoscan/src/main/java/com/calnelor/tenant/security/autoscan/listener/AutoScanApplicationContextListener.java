package com.calnelor.tenant.security.autoscan.listener;

import com.calnelor.api.global.autoscan.AutoscanApi;
import com.calnelor.tenant.security.autoscan.config.AutoScanProperties;
import com.calnelor.tenant.security.autoscan.model.AutoScanBody;
import com.calnelor.tenant.security.autoscan.model.RequestMappingsHolder;
import com.calnelor.tenant.security.autoscan.model.ResourceItem;
import com.calnelor.tenant.security.autoscan.utils.AuthorizationInfoUtils;
import com.calnelor.tenant.security.autoscan.utils.ResourceCodeUtils;
import com.calnelor.tenant.security.core.api.response.ResponseEntity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * Registered through TenantAutoScanConfiguration only when autoscan is enabled.
 */
public class AutoScanApplicationContextListener  implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent>{
    private static final Logger logger = LoggerFactory.getLogger(AutoScanApplicationContextListener.class);

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    private ApplicationContext applicationContext;
    /**
     * Stays true while a scan attempt is running and after one succeeds; it is reset to false
     * only when an attempt throws, which re-opens the retry loop.
     */
    private final AtomicBoolean locker = new AtomicBoolean(false);
    @Autowired
    private final AutoScanProperties autoScanProperties;
    @Autowired
    private AutoscanApi routeApi;
    /**
     * One worker thread handles every scan this listener starts, so runs from several refresh
     * events queue up and never overlap.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    public AutoScanApplicationContextListener(AutoScanProperties autoScanProperties) {
        this.autoScanProperties = autoScanProperties;
        logger.info("tenant-security.AutoScanApplicationContextListener initialized");
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        //启动自动扫描初始化
        AtomicInteger count = new AtomicInteger(0);

        //最多执行10次
        executorService.execute(()->{
        // The loop stops once locker is true or count reaches 10. For example, if every attempt
        // fails, count goes 0 to 10 and the loop ends after the tenth attempt and its wait.
        while (!locker.get() && count.get() < 10) {
            // This loop runs on the worker thread, so the event thread does not wait. It leaves as
            // soon as an attempt succeeds, and re-enters after a failed attempt has reset locker.
            if(count.get() > 0){
                logger.info("Autoscan,重试第{}次", count.get());
            }
            // Setting locker before the attempt marks a scan as running for this event.
            locker.compareAndSet(false,true);
            logger.info("Autoscan,进入应用监听方法");
            {
                try{
                    logger.info("Autoscan,进入调用自动扫描功能方法");
                    doAutoScan();
                    // Returning leaves locker true, so any later refresh event skips this loop
                    // entirely; finally still counts the attempt.
                    return;
                }catch(Exception e){
                    logger.error("Autoscan,调用自动扫描功能失败",e);
                    //修改开关状态，重开尝试
                    locker.set(false);
                        //同时休息一定的时间，再继续尝试
                    try{
                        int wait = 30;
                        // There are 30 seconds between attempts, and even the last failed attempt
                        // sleeps before the loop check, so ten failures take about 300 seconds of
                        // waiting.
                        Thread.sleep(wait * 1000);
                        logger.info("Autoscan,等待{}秒重试",wait);
                    }catch(InterruptedException e1){
                        logger.warn(e1.getMessage());
                        // An interrupted wait ends the retries, but finally still counts this attempt.
                        return;
                    }
                }finally {
                    // Runs on success, on failure and on the interrupted return alike, so every
                    // pass through the body uses up one attempt.
                    count.getAndIncrement();
                }
                //10次都不成功，直接结束
            }
        }
        });
    }

    private void doAutoScan() throws Exception{
        // A new template is built on each attempt, and the UTF-8 default charset is set only on
        // this instance's string converters.
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().stream()
                .filter(httpMessageConverter -> httpMessageConverter instanceof StringHttpMessageConverter)
                .forEach(httpMessageConverter -> ((StringHttpMessageConverter)httpMessageConverter).setDefaultCharset(StandardCharsets.UTF_8));
        // Missing routeIds throws like any other failure, so a misconfigured service still goes
        // through all ten attempts and their waits.
        if(StringUtils.isBlank(autoScanProperties.getRouteIds())){
            throw new RuntimeException("Autoscan,启动自动扫描，却没配置路由routeIds.");
        }else{
            String routeIds = autoScanProperties.getRouteIds();
            //获取旧的资源代码
            List<ResourceItem> resources = ResourceCodeUtils.readYmlResource(autoScanProperties.getYamlPath());
            Set<String> resourceCodeSet = new HashSet<>();
            if(!CollectionUtils.isEmpty(resources)){
                resources.stream()
                        .filter(Objects::nonNull)
                        .forEach( item -> resourceCodeSet.add(item.getResourceCode()));
            }
            //自身的mapping
            RequestMappingsHolder.REQUEST_MAPPINGS = AuthorizationInfoUtils.getAuthorizationUriAuthorizationInfoMap(applicationContext, null);
            logger.info("Autoscan,调用自动扫描接口");
            AutoScanBody autoScanBody = new AutoScanBody();
            autoScanBody.setAaMap(RequestMappingsHolder.REQUEST_MAPPINGS);
            autoScanBody.setResources(resources);
            autoScanBody.setRouteIds(routeIds);
            autoScanBody.setIsServicePackage(autoScanProperties.getIsServicePackage());
            // Only a thrown exception counts as failure; whatever result comes back is logged and
            // treated as success.
            ResponseEntity<String> result = routeApi.batchScan(autoScanBody);
            logger.info("Autoscan,调用自动扫描结果, result=={}", result.getResult());
        }
    }

    private void addResourceCode(Set<String> resourceCodeSet, ResourceItem resourceItem){
        resourceCodeSet.add(resourceItem.getResourceCode());
    }
}
