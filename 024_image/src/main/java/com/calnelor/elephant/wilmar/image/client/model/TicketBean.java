/*
 * Extends TicketDTO with labels, a code name, display flags and a permission marker. Lombok's
 * @Data generates the accessors, equals, hashCode and toString for these fields only, because by
 * default it ignores superclass state.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import com.google.common.collect.Lists;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TicketBean extends TicketDTO implements Serializable {
    private String ticketCode;
    private String ticketLabel;


    @ApiModelProperty(value = "标签集合")
    private List<String> labelList = Lists.newArrayList();

    @ApiModelProperty(value = "单证code名称")
    private String ticketCodeName = "";

    /**
     * Both display flags default to true, so a bean built without setting them asks for both to be
     * shown.
     */
    @ApiModelProperty(value = "是否展示验真")
    private boolean showVerify = true;

    @ApiModelProperty(value = "是否展示验签")
    private boolean showSign = true;

    @ApiModelProperty(value = "是否校验非增票权限")
    private String isCheckNVatPermission;
}
