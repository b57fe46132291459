// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.okhttp.client;

import com.calnelor.general.common.ApplicationContextHolder;
import com.calnelor.general.okhttp.exception.MyFeignException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Feign;
import feign.Logger;
import feign.Request;
import feign.RequestInterceptor;
import feign.Util;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.slf4j.Slf4jLogger;

import java.io.IOException;

import okhttp3.OkHttpClient;

/** Builds feign clients over the application's shared OkHttp client (bean generalOkHttpClient). */
public class ApiClient {

    private final Feign.Builder feignBuilder;
    private String basePath = "http://localhost";

    public ApiClient(Request.Options options) {
        OkHttpClient okHttpClient = (OkHttpClient) ApplicationContextHolder.getBean("generalOkHttpClient");
        ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        feignBuilder = Feign.builder()
                .client(new feign.okhttp.OkHttpClient(okHttpClient))
                .encoder(new JacksonEncoder(mapper))
                .decoder(new JacksonDecoder(mapper))
                .errorDecoder((methodKey, response) -> new MyFeignException(response.status(),
                        methodKey + " " + response.status() + " " + body(response)))
                .options(options)
                .logLevel(Logger.Level.BASIC);
    }

    private static String body(feign.Response response) {
        try {
            return response.body() == null ? "" : Util.toString(response.body().asReader(Util.UTF_8));
        } catch (IOException e) {
            return "";
        }
    }

    public ApiClient basePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public ApiClient requestInterceptor(RequestInterceptor requestInterceptor) {
        feignBuilder.requestInterceptor(requestInterceptor);
        return this;
    }

    public <T extends Api> T buildClient(Class<T> clientClass) {
        return feignBuilder.logger(new Slf4jLogger(clientClass)).target(clientClass, basePath);
    }

    /** Marker of the client interfaces ApiClient builds. */
    public interface Api {
    }
}
