package com.calnelor.elephant.archives.core.facade.dto.volume;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import lombok.Data;

/**
 * 凭证集入库命令.
 */

@Data
public class VolumeStorageCommand {

    /**
     * 仓库ID.
     */
    @Positive
    @NotNull
    private Long warehouseId;

    /**
     * 库位ID.
     */
    private Long locationId;

    /**
     * 目录ID.
     */
    private Long directoryId;

    /**
     * 凭证集列表.
     */
    private List<Long> volumeIds;
}
