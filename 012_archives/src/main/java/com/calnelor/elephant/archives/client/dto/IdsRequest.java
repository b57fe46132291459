/*
 * Request body listing archive ids to act on together.
 */
package com.calnelor.elephant.archives.client.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A request naming archives by their ids.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IdsRequest extends BaseRequest {
    /**
     * Bean validation rejects a null or empty list when the request is validated.
     */
    @NotEmpty
    private List<Long> ids;
}
