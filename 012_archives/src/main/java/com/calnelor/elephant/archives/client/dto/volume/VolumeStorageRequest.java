/*
 * Request to store volumes at a warehouse location. Warehouse and location ids must be present and
 * positive, and a directory id may be given.
 */
package com.calnelor.elephant.archives.client.dto.volume;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import lombok.Data;

/**
 * Positive treats a null directoryId as valid, so the directory may be omitted, but a given value
 * must be above zero. NotEmpty rejects a null or empty volume list.
 */
@Data
public class VolumeStorageRequest extends BaseRequest {

    /**
     * 仓库Id
     */
    @NotNull(message = "仓库不能为空")
    @Positive
    private Long warehouseId;

    /**
     * 库位Id
     */
    @NotNull(message = "库位不能为空")
    @Positive
    private Long locationId;

    /**
     * 目录id
     */
    @Positive(message = "请选择目录")
    private Long directoryId;

    /**
     * 分册列表
     */
    @NotEmpty(message = "分册不能为空")
    private List<Long> volumeIds;
}
