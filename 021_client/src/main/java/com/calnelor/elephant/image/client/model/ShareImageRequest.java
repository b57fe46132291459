/*
 * Request body for sharing one ticket with chosen users, checked by Bean Validation and described
 * for Swagger.
 */
package com.calnelor.elephant.image.client.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import lombok.Data;

@Data
@ApiModel(description = "一票多用分享")
public class ShareImageRequest {
    /**
     * Null, zero and negative IDs fail validation.
     */
    @NotNull
    @Positive
    @ApiModelProperty("单证ID")
    private Long ticketId;

    /**
     * Null or empty lists fail; entries are unchecked.
     */
    @NotEmpty(message = "必须选择分享人")
    @ApiModelProperty("分享的userIds")
    private List<Long> shareUserIds;

}
