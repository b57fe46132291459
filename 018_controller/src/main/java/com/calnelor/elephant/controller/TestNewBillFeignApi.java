/*
 * Feign turns each method into one HTTP request against the elephant service under /testNewBill,
 * with ids placed in the URL path, entities sent as the request body, and the R reply handed back
 * as it is.
 */
package com.calnelor.elephant.controller;

import com.baomidou.mybatisplus.extension.api.R;
import com.calnelor.elephant.entity.TestNewBill;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "elephant")
public interface TestNewBillFeignApi {

    @GetMapping("/testNewBill/get/{id}")
    R getById(@PathVariable Long id);

    @PostMapping("/testNewBill/add")
    R save(@RequestBody TestNewBill testNewBill);

    @PostMapping("/testNewBill/update")
    R updateById(@RequestBody TestNewBill testNewBill);

    /**
     * Sends an HTTP DELETE with the id put into {id}; by Feign's default an error status arrives
     * as a FeignException rather than as an R.
     */
    @DeleteMapping("/testNewBill/del/{id}")
    R removeById(@PathVariable Long id);

}
