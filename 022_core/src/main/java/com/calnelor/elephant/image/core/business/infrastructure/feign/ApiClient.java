/*
 * Builds Feign HTTP clients over one shared OkHttp connection pool, encoding and decoding JSON
 * with Jackson and logging at FULL level. Callers set basePath and add interceptors first, then
 * call buildClient for each ApiClient.Api interface; all clients built from one instance share the
 * same builder.
 */
package com.calnelor.elephant.image.core.business.infrastructure.feign;

import feign.Feign;
import feign.Logger;
import feign.Request;
import feign.RequestInterceptor;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.slf4j.Slf4jLogger;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class ApiClient {
    private Feign.Builder feignBuilder;
    /**
     * This is the default target. buildClient reads it at call time, so a later basePath call only
     * affects clients built afterwards.
     */
    private String basePath = "http://localhost:8090";

    /**
     *
     * @param options 请求超时时间控制参数
     */
    public ApiClient(Request.Options options) {
        //连接池创建
        ConnectionPool connectionPool = new ConnectionPool(30, 5L, TimeUnit.MINUTES );
        //构建okhttp
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(60))
                .writeTimeout(Duration.ofSeconds(60))
                .callTimeout(Duration.ofSeconds(60))
                .connectionPool(connectionPool)
                .build();
        // The options given to the constructor go to Feign alongside the okhttp timeouts set
        // above.
        feignBuilder = Feign.builder()
                .client(new feign.okhttp.OkHttpClient(okHttpClient))
                .encoder(new JacksonEncoder())
                .decoder(new JacksonDecoder())
                .options(options)
                .logLevel(Logger.Level.FULL);
    }

    public ApiClient basePath(String basePath){
        this.basePath = basePath;
        return this;
    }

    public ApiClient requestInterceptor(RequestInterceptor requestInterceptor) {
        this.feignBuilder.requestInterceptor(requestInterceptor);
        return this;
    }

    public <T extends Api> T buildClient(Class<T> clientClass) {
        // The logger is named after clientClass and set on the shared builder before targeting.
        return feignBuilder.logger(new Slf4jLogger(clientClass)).target(clientClass, this.basePath);
    }

    public interface Api {}
}
