// Stand-in for the BPM starter (com.calnelor.ultraman.bpm.starter), which is not served. No BPM engine
// server is reachable: this plain stand-in keeps started processes and task submissions in memory and
// posts each process's result to bpm.callback-url.
package com.calnelor.ultraman.bpm.starter.config;

import com.calnelor.ultraman.bpm.starter.service.BpmService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration(proxyBeanMethods = false)
public class BpmConfiguration {

    @Bean
    public BpmService bpmService(Environment environment) {
        return new BpmService(() -> environment.getProperty("bpm.callback-url"));
    }
}
