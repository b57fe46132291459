package com.calnelor.elephant.archives.core.facade.dto.inventory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * InventoryDto: names one stock-taking flow by id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InventoryDto extends BaseRequest {

    /** Validation group of the requests that name a single flow. */
    public interface Single {
    }

    /**
     * This is checked only when validation runs with the Single group. The default group skips it.
     */
    @NotNull(groups = Single.class)
    private Long id;
}
