/*
 * Request with a list of ids and one order value, and validation fails if either is null.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class VolumeRequest extends BaseRequest {
    /**
     * NotNull still accepts an empty list.
     */
    @NotNull
    List<Long> ids;

    @NotNull
    Long volumeOder;

}
