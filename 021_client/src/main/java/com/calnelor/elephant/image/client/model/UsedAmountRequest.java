/*
 * Request body pairing a ticket id with an amount kept as text, checked by Bean Validation.
 */
package com.calnelor.elephant.image.client.model;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import javax.validation.constraints.Min;
import javax.validation.constraints.Pattern;

@ApiModel(description = "编辑占用金额")
@Data
public class UsedAmountRequest {
    /**
     * An absent ticketId stays 0 as a primitive, so this minimum rejects it.
     */
    @Min(value = 1L, message = "【ticketId】不能为空")
    private long ticketId;

    /**
     * Empty, or a non-negative decimal amount.
     */
    @Pattern(regexp = "^([0-9]+(\\.[0-9]+)?)?$", message = "【usedAmount】必须是金额")
    private String usedAmount;
}
