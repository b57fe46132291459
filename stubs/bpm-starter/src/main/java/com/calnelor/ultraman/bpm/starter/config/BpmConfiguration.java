// Stand-in for the BPM starter (com.calnelor.ultraman.bpm.starter), which is not served. No BPM engine
// server is reachable: this plain stand-in keeps started processes and task submissions in memory so
// that the calling code runs; it drives no process.
package com.calnelor.ultraman.bpm.starter.config;

import com.calnelor.ultraman.bpm.starter.service.BpmService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class BpmConfiguration {

    @Bean
    public BpmService bpmService() {
        return new BpmService();
    }
}
