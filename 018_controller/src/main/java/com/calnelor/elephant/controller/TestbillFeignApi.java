/*
 * Proxies create, read, update and delete calls for Testbill to the elephant service through
 * OpenFeign, one HTTP request per method, with each response returned as an untyped R object.
 */
package com.calnelor.elephant.controller;

import com.baomidou.mybatisplus.extension.api.R;
import com.calnelor.elephant.entity.Testbill;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "elephant")
public interface TestbillFeignApi {

    @GetMapping("/testbill/get/{id}")
    R getById(@PathVariable Long id);

    /**
     * Add and update both POST the whole entity as the body; they differ only in the target path.
     */
    @PostMapping("/testbill/add")
    R save(@RequestBody Testbill testbill);

    @PostMapping("/testbill/update")
    R updateById(@RequestBody Testbill testbill);

    @DeleteMapping("/testbill/del/{id}")
    R removeById(@PathVariable Long id);

}
