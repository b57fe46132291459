// Stand-in for the tenant-security client library (not served): only what the folders call.
package com.calnelor.tenant.security.client.feign.support;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.springframework.cloud.openfeign.support.SortJsonComponent;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/** Reads Spring Data pages from JSON into a public page, which any JSON library can write again. */
public class PageJacksonModule extends org.springframework.cloud.openfeign.support.PageJacksonModule {

    @Override
    public void setupModule(SetupContext context) {
        context.setMixInAnnotations(Page.class, PageMixIn.class);
    }

    @JsonDeserialize(as = JsonPage.class)
    private interface PageMixIn {
    }

    /** A page read from its content, number, size, totalElements and sort; paged when the size is given. */
    @JsonIgnoreProperties(value = "pageable", allowGetters = true, ignoreUnknown = true)
    public static class JsonPage<T> extends PageImpl<T> {
        @JsonCreator
        public JsonPage(@JsonProperty("content") List<T> content, @JsonProperty("number") int number, @JsonProperty("size") int size,
                        @JsonProperty("totalElements") long totalElements,
                        @JsonProperty("sort") @JsonDeserialize(using = SortJsonComponent.SortDeserializer.class) Sort sort) {
            super(content, size > 0 ? PageRequest.of(number, size, sort == null ? Sort.unsorted() : sort) : Pageable.unpaged(), totalElements);
        }
    }
}
