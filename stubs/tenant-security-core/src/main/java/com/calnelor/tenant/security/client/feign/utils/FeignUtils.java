// Stand-in for the tenant-security client library (not served): only what the folders call.
package com.calnelor.tenant.security.client.feign.utils;

import com.calnelor.tenant.security.client.feign.support.PageJacksonModule;
import com.calnelor.tenant.security.client.feign.support.PageableSpringEncoder;
import com.calnelor.tenant.security.client.feign.support.SortJacksonModule;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Contract;
import feign.Feign;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.codec.ErrorDecoder;
import feign.okhttp.OkHttpClient;
import feign.optionals.OptionalDecoder;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.data.web.SpringDataWebProperties;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.AnnotatedParameterProcessor;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.cloud.openfeign.support.SpringMvcContract;
import org.springframework.core.io.ResourceLoader;
import org.springframework.format.datetime.standard.DateTimeFormatterRegistrar;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/** The parts of a feign client of the tenant services: JSON through Spring's message converters, Spring MVC annotations. */
public final class FeignUtils {
    private static final ObjectFactory<HttpMessageConverters> CONVERTERS = HttpMessageConverters::new;

    private FeignUtils() {
    }

    /** Reads JSON, Spring Data pages and sorts included, through the client's Jackson modules. */
    public static Decoder feignDecoder() {
        ObjectMapper mapper = Jackson2ObjectMapperBuilder.json().modules(new PageJacksonModule(), new SortJacksonModule()).build();
        HttpMessageConverters converters = new HttpMessageConverters(new MappingJackson2HttpMessageConverter(mapper));
        return new OptionalDecoder(new ResponseEntityDecoder(new SpringDecoder(() -> converters)));
    }

    public static ErrorDecoder errorDecoder() {
        return new ErrorDecoder.Default();
    }

    public static Encoder feignEncoder() {
        return new SpringEncoder(CONVERTERS);
    }

    public static PageableSpringEncoder feignEncoderPageable(SpringDataWebProperties properties) {
        PageableSpringEncoder encoder = new PageableSpringEncoder(feignEncoder());
        if (properties != null) {
            encoder.setPageParameter(properties.getPageable().getPageParameter());
            encoder.setSizeParameter(properties.getPageable().getSizeParameter());
            encoder.setSortParameter(properties.getSort().getSortParameter());
        }
        return encoder;
    }

    public static PageJacksonModule pageJacksonModule() {
        return new PageJacksonModule();
    }

    public static Contract feignContract(ResourceLoader resourceLoader, List<AnnotatedParameterProcessor> parameterProcessors,
                                         FormattingConversionService conversionService) {
        SpringMvcContract contract = new SpringMvcContract(parameterProcessors, conversionService);
        contract.setResourceLoader(resourceLoader);
        return contract;
    }

    /** Formats java.time values of query and path parameters in ISO form. */
    public static void addConverters(FormattingConversionService conversionService) {
        DateTimeFormatterRegistrar registrar = new DateTimeFormatterRegistrar();
        registrar.setUseIsoFormat(true);
        registrar.registerFormatters(conversionService);
    }

    /** A builder of a client over the given HTTP client; pages are encoded when Spring Data is present. */
    public static Feign.Builder of(OkHttpClient client, ResourceLoader resourceLoader, SpringDataWebProperties springDataWebProperties) {
        FormattingConversionService conversionService = new DefaultFormattingConversionService();
        addConverters(conversionService);
        boolean pageable = org.springframework.util.ClassUtils.isPresent("org.springframework.data.domain.Pageable", null);
        return Feign.builder().client(client).retryer(Retryer.NEVER_RETRY)
                .encoder(pageable ? feignEncoderPageable(springDataWebProperties) : feignEncoder())
                .decoder(feignDecoder()).errorDecoder(errorDecoder())
                .contract(feignContract(resourceLoader, Collections.emptyList(), conversionService));
    }
}
