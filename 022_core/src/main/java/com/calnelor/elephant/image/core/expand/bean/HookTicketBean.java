/*
 * Pairs an image with the amount used from it when a ticket is hooked; Lombok adds getters and
 * setters, and Jackson leaves null fields out of its JSON.
 */
package com.calnelor.elephant.image.core.expand.bean;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@ApiModel(description = "单证挂接对象")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HookTicketBean {

    private Long imageId;

    private BigDecimal usedAmount;
}
