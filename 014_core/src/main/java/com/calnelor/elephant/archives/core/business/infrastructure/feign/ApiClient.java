/*
 * Creates Feign HTTP clients that encode and decode with Gson, log through SLF4J and use the given
 * request options, all aimed at one base path.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.feign;

import feign.Feign;
import feign.Request;
import feign.RequestInterceptor;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;
import feign.slf4j.Slf4jLogger;

public class ApiClient {

    private String basePath = "http://localhost:8090";

    private Feign.Builder feignBuilder;

    public ApiClient(Request.Options options) {
        this.feignBuilder = Feign.builder()
                .encoder(new GsonEncoder())
                .decoder(new GsonDecoder())
                .options(options)
                .logger(new Slf4jLogger());
    }

    public ApiClient basePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /**
     * Interceptors accumulate on the shared builder and apply to every client built afterwards.
     */
    public ApiClient requestInterceptor(RequestInterceptor requestInterceptor) {
        this.feignBuilder.requestInterceptor(requestInterceptor);
        return this;
    }

    public <T extends Api> T buildClient(Class<T> clientClass) {
        // The base path is read at this point, so basePath must be called before this method for
        // it to take effect.
        return this.feignBuilder.target(clientClass, basePath);
    }

    public interface Api {

    }
}
