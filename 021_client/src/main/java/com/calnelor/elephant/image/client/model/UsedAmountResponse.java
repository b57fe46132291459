/*
 * Response pairing a used amount with the remaining balance, both as BigDecimal; Lombok generates
 * accessors and both constructors.
 */
package com.calnelor.elephant.image.client.model;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UsedAmountResponse {
    @ApiModelProperty("提报金额")
    private BigDecimal usedAmount;

    @ApiModelProperty("剩余金额")
    private BigDecimal balanceAmount;
}
