/*
 * Declares the remote create, read, update and delete calls for Testbillsub records served by
 * elephant; Feign resolves the service name through Spring Cloud, builds each URL from the mapping
 * annotations and returns the decoded R body.
 */
package com.calnelor.elephant.controller;

import com.baomidou.mybatisplus.extension.api.R;
import com.calnelor.elephant.entity.Testbillsub;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "elephant")
public interface TestbillsubFeignApi {

    @GetMapping("/testbillsub/get/{id}")
    R getById(@PathVariable Long id);

    @PostMapping("/testbillsub/add")
    R save(@RequestBody Testbillsub testbillsub);

    @PostMapping("/testbillsub/update")
    R updateById(@RequestBody Testbillsub testbillsub);

    /**
     * The id fills the {id} segment of the DELETE path, and nothing is sent in the body.
     */
    @DeleteMapping("/testbillsub/del/{id}")
    R removeById(@PathVariable Long id);

}
