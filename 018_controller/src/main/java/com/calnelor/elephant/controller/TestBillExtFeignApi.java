/*
 * Gives callers a Feign proxy for the service registered as elephant, mapping each method to one
 * HTTP call under /testBillExt; the caller gets back the raw MyBatis-Plus R wrapper with no typed
 * payload.
 */
package com.calnelor.elephant.controller;

import com.baomidou.mybatisplus.extension.api.R;
import com.calnelor.elephant.entity.TestBillExt;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "elephant")
public interface TestBillExtFeignApi {

    @GetMapping("/testBillExt/get/{id}")
    R getById(@PathVariable Long id);

    @PostMapping("/testBillExt/add")
    R save(@RequestBody TestBillExt testBillExt);

    /**
     * Takes no separate id, so the request carries only what the serialized entity body holds.
     */
    @PostMapping("/testBillExt/update")
    R updateById(@RequestBody TestBillExt testBillExt);

    @DeleteMapping("/testBillExt/del/{id}")
    R removeById(@PathVariable Long id);

}
