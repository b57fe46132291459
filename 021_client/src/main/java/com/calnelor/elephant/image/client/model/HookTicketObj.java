/*
 * Pairs an image id with the amount already used against it, as a plain JSON object whose null
 * fields are left out on output.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;

import java.math.BigDecimal;

@ApiModel(description = "单证挂接对象")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HookTicketObj {

    private Long imageId;

    /**
     * BigDecimal keeps the amount exact, avoiding the binary rounding a double would bring to
     * decimal amounts.
     */
    private BigDecimal usedAmount;

    /**
     * 影像id
     **/

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    /**
     * 已使用金额
     **/

    public BigDecimal getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(BigDecimal usedAmount) {
        this.usedAmount = usedAmount;
    }

}
