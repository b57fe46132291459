/*
 * Exposes the shared TemplateEngine bean, built from the injected SourceFile, with the source set
 * before init is called.
 */
package com.calnelor.elephant.base.template.admin.config;

import com.calnelor.elephant.base.template.engine.TemplateEngine;
import com.calnelor.elephant.base.template.engine.source.SourceFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * *
 * 模板引擎配置类
 */
@Configuration
public class TemplateEngineConfig {

    @Autowired
    private SourceFile sourceFile;

    @Bean
    public TemplateEngine templateEngine(){
        TemplateEngine templateEngine = new TemplateEngine();
        templateEngine.setSourceFile(sourceFile);
        // Called once during bean creation, so beans that inject the engine receive it already
        // initialised.
        templateEngine.init();
        return templateEngine;
    }
}
