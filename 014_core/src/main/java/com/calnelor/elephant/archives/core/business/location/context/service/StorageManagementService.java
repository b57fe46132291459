package com.calnelor.elephant.archives.core.business.location.context.service;

import com.calnelor.elephant.archives.core.facade.dto.location.WarehouseDto;

import java.util.List;
import java.util.Map;

/**
 * 库位资源管理
 */
public interface StorageManagementService {

    /**
     * 获取仓库信息
     *
     * @param id
     * @return
     */
    Map<String, Object> getWarehouse(Long id);

    /**
     * 根据仓库名称，列举相关信息
     *
     * @param wareHouseName
     * @return
     */
    List<Map<String, Object>> listWarehouse(String wareHouseName);

    /**
     * 查询该租户现有的仓库信息
     *
     * @return
     */
    List<Map<String, Object>> findStorages();

    /**
     * 新增库位资源
     *
     * @param warehouseInfo
     * @return
     */
    String createStorage(WarehouseDto warehouseInfo);


    /**
     * 删除库位资源
     *
     * @param warehouseId
     * @return
     */
    String deleteStorage(Long warehouseId);

    /**
     * 更新仓库信息
     *
     * @param warehouseId
     * @param warehouseDto
     * @return
     */
    String updateStorage(Long warehouseId, WarehouseDto warehouseDto);

    /**
     * check warehouseName 是否重复
     *
     * @param warehouseName
     * @return
     */
    Boolean isWareHouseExist(String warehouseName);
}
