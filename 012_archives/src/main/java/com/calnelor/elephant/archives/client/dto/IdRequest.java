package com.calnelor.elephant.archives.client.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A request naming one record by its id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IdRequest extends BaseRequest {
    private Long id;
}
