/*
 * Remote client for TestSystem records on the elephant service: Spring Cloud OpenFeign builds the
 * implementation at runtime, and each call blocks until the HTTP reply has been decoded into R.
 */
package com.calnelor.elephant.controller;

import com.baomidou.mybatisplus.extension.api.R;
import com.calnelor.elephant.entity.TestSystem;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "elephant")
public interface TestSystemFeignApi {

    /**
     * GET with the id in the path; the record sits inside the R wrapper untyped, so callers must
     * convert it themselves.
     */
    @GetMapping("/testSystem/get/{id}")
    R getById(@PathVariable Long id);

    @PostMapping("/testSystem/add")
    R save(@RequestBody TestSystem testSystem);

    @PostMapping("/testSystem/update")
    R updateById(@RequestBody TestSystem testSystem);

    @DeleteMapping("/testSystem/del/{id}")
    R removeById(@PathVariable Long id);

}
