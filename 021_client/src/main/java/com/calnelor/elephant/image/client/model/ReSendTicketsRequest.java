/*
 * Request listing the image ids to resend; Jackson leaves null fields out when serializing it.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;

import org.junit.jupiter.params.shadow.com.univocity.parsers.annotations.Validate;

@Data
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ReSendTicketsRequest extends BaseRequest {


    @Validate
    @NotEmpty(message = "imageId不能为空")
    private List<Long> imageIds;
}
