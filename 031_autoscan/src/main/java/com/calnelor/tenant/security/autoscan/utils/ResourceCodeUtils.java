/*
 * Loads a classpath YAML or properties file into Properties through Spring factory beans. Each
 * read method first checks that the file exists and logs a warning and returns null when it does
 * not. It also returns null, after logging the error, when loading fails, so callers must handle
 * null.
 */
package com.calnelor.tenant.security.autoscan.utils;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.beans.factory.config.YamlProcessor;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class ResourceCodeUtils {
    private static final Logger log = LoggerFactory.getLogger(ResourceCodeUtils.class);

    /**
     * Singleton with FIRST_FOUND resolution: of the resources set later, only the first one that
     * exists is read; readYmlResource sets just one.
     */
    public static YamlPropertiesFactoryBean yamlFactoryBean(final String yamlClassPath) {
        YamlPropertiesFactoryBean yamlFactoryBean = new YamlPropertiesFactoryBean();
        yamlFactoryBean.setSingleton(true);
        yamlFactoryBean.setResolutionMethod(YamlProcessor.ResolutionMethod.FIRST_FOUND);
        return yamlFactoryBean;
    }

    public static Properties readYmlResource(final String yamlClassPath) {
        YamlPropertiesFactoryBean yamlFactoryBean = yamlFactoryBean(yamlClassPath);
        ClassPathResource resource = new ClassPathResource(yamlClassPath);
        if (resource.exists()) {
            yamlFactoryBean.setResources(new Resource[]{resource});
            try {
                // YamlPropertiesFactoryBean builds the Properties on demand in getObject, so no
                // afterPropertiesSet call is needed here.
                return yamlFactoryBean.getObject();
            } catch (Exception e) {
                log.error("读取资源码结果文件异常", e);
            }
        } else {
            String message = "沒有获取到" + yamlClassPath + "文件";
            log.warn(message);
        }
        return null;
    }

    public static PropertiesFactoryBean propertiesFactoryBean(final String propertiesClassPath) {
        PropertiesFactoryBean propertiesFactoryBean = new PropertiesFactoryBean();
        propertiesFactoryBean.setSingleton(true);
        // A missing location makes loading throw instead of giving empty Properties;
        // readPropertiesResource checks that the file exists before this matters. The file is read
        // as UTF-8.
        propertiesFactoryBean.setIgnoreResourceNotFound(false);
        propertiesFactoryBean.setLocalOverride(false);
        propertiesFactoryBean.setFileEncoding(StandardCharsets.UTF_8.name());

        return propertiesFactoryBean;
    }

    public static Properties readPropertiesResource(final String propertiesClassPath) {
        PropertiesFactoryBean propertiesFactoryBean = propertiesFactoryBean(propertiesClassPath);
        ClassPathResource resource = new ClassPathResource(propertiesClassPath);
        if (resource.exists()) {
            propertiesFactoryBean.setLocation(resource);
            try {
                // Required because the factory is a singleton: afterPropertiesSet loads the file,
                // and getObject only returns what was loaded then.
                propertiesFactoryBean.afterPropertiesSet();
                return propertiesFactoryBean.getObject();
            } catch (Exception e) {
                log.error("读取资源码结果文件异常", e);
            }
        } else {
            String message = "沒有获取到" + propertiesClassPath + "文件";
            log.warn(message);
        }
        return null;
    }
}
