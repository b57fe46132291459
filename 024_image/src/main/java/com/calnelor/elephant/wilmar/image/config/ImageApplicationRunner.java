/*
 * Logs one fixed startup message once Spring Boot has finished starting, since ApplicationRunner
 * beans run after context startup; the arguments are ignored.
 */
package com.calnelor.elephant.wilmar.image.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class ImageApplicationRunner implements ApplicationRunner {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void run(ApplicationArguments args) throws Exception {
        logger.info("------+++++wilmar-image-api start success------+++++");
    }
}
