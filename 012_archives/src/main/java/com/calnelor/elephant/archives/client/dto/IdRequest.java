package com.calnelor.elephant.archives.client.dto;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A request naming one record by its id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class IdRequest extends BaseRequest {
    /**
     * The all-args constructor takes only this id; BaseRequest fields keep their defaults.
     */
    private Long id;
}
