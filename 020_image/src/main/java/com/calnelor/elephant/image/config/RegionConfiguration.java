/*
 * Registers both region extractors as lazily created Spring beans, so their @Value map fields get
 * filled; an instance made with new outside Spring has no injected map.
 */
package com.calnelor.elephant.image.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy
public class RegionConfiguration {

    @Bean
    public RootRegionExtractor rootRegionExtractor() {
        return new RootRegionExtractor();
    }

    @Bean
    public CustomRegionExtractor customRegionExtractor() {
        return new CustomRegionExtractor();
    }


}
