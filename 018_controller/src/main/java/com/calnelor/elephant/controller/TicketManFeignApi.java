/*
 * Lets other code read, create, change and delete TicketMan records held by the elephant service,
 * with OpenFeign turning each method into a GET, POST or DELETE under /ticketMan.
 */
package com.calnelor.elephant.controller;

import com.baomidou.mybatisplus.extension.api.R;
import com.calnelor.elephant.entity.TicketMan;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "elephant")
public interface TicketManFeignApi {

    @GetMapping("/ticketMan/get/{id}")
    R getById(@PathVariable Long id);

    @PostMapping("/ticketMan/add")
    R save(@RequestBody TicketMan ticketMan);

    /**
     * The posted entity is the only input, so no id is sent apart from what its serialized fields
     * hold.
     */
    @PostMapping("/ticketMan/update")
    R updateById(@RequestBody TicketMan ticketMan);

    @DeleteMapping("/ticketMan/del/{id}")
    R removeById(@PathVariable Long id);

}
