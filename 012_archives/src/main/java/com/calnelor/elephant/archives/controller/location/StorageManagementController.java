/*
 * Exposes HTTP endpoints for warehouses: a listing bound from request parameters, a listing that
 * includes location counts, creation, update and deletion. Listing and creation return the process
 * response directly. The count listing calls the query facade itself. Update and delete unpack an
 * Either of String from their processes: a Left becomes a generic system-error response, an empty
 * string means success, and any other string is sent back as the failure message.
 */
package com.calnelor.elephant.archives.controller.location;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.location.StorageDto;
import com.calnelor.elephant.archives.client.dto.location.WarehouseDeleteRequest;
import com.calnelor.elephant.archives.client.dto.location.WarehouseGetRequest;
import com.calnelor.elephant.archives.client.dto.location.WarehouseUpdateDto;
import com.calnelor.elephant.archives.controller.location.process.WarehouseCreateProcess;
import com.calnelor.elephant.archives.controller.location.process.WarehouseDeleteProcess;
import com.calnelor.elephant.archives.controller.location.process.WarehouseGetProcess;
import com.calnelor.elephant.archives.controller.location.process.WarehouseUpdateProcess;
import com.calnelor.elephant.archives.core.facade.query.WarehouseQueryFacade;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 仓库管理接口
 */
@ApiV1Archives
@Api(tags = "仓库管理")
@Validated
public class StorageManagementController {

    private static final Logger log = LoggerFactory.getLogger(StorageManagementController.class);

    /**
     * These are final collaborators assigned only by the constructor.
     */
    private final WarehouseCreateProcess warehouseCreateProcess;
    private final WarehouseGetProcess warehouseGetProcess;
    private final WarehouseQueryFacade warehouseQueryFacade;
    private final WarehouseUpdateProcess warehouseUpdateProcess;
    private final WarehouseDeleteProcess warehouseDeleteProcess;

    /**
     * There is no body annotation, so query parameters are bound onto WarehouseGetRequest; the
     * process response is returned as is.
     */
    @GetMapping("/storage-management/warehouses")
    @ApiOperation(value = "仓库列表",notes = "仓库列表(根据名称模糊匹配)")
    public CommonResponse queryWarehouses( WarehouseGetRequest request) {
        return warehouseGetProcess.execute(request);
    }

    /**
     * A Left from the facade becomes the generic failure, and a Right wraps the list of column
     * maps in an ok response; an empty list still counts as success.
     */
    @GetMapping("/storage-management/storage")
    @ApiOperation(value = "仓库列表(带库位数量)",notes = "仓库列表(带库位数量)")
    public CommonResponse findStorages(){
        Either<Throwable, List<Map<String, Object>>> commonResponses = warehouseQueryFacade.findStorages();
        return commonResponses.isLeft()?CommonResponse.failed("系统异常"):CommonResponse.ok("查询成功",commonResponses.get());
    }

    @PostMapping("/storage-management/storage")
    @ApiOperation(value = "创建仓库",notes = "创建仓库")
    public CommonResponse createStorage(@RequestBody @Valid StorageDto storageDto){
        return warehouseCreateProcess.execute(storageDto);
    }

    /**
     * The path variable name must be given explicitly because storage-id, with its hyphen, cannot
     * be a Java parameter name.
     */
    @PutMapping("/storage-management/storage/{storage-id}")
    @ApiOperation(value = "修改仓库",notes = "修改仓库")
    public CommonResponse updateStorage (@PathVariable("storage-id") Long storageId,
                                        @RequestBody StorageDto storageDto){
        WarehouseUpdateDto warehouseUpdateDto = WarehouseUpdateDto.builder().id(storageId).storageDto(storageDto).build();
        // The update process is expected to return Either of an error message.
        Either<Throwable,String> result = warehouseUpdateProcess.execute(warehouseUpdateDto).getResult();
        // StringUtils.isEmpty treats both null and an empty string as success, and any non-empty
        // string returned by the process becomes the failure text.
        return result.isLeft()?CommonResponse.failed("系统异常"):StringUtils.isEmpty(result.get())?CommonResponse.ok("修改仓库成功"):CommonResponse.failed(result.get());
    }

    @DeleteMapping("/storage-management/storage/{storage-id}")
    @ApiOperation(value = "删除仓库",notes = "删除仓库")
    public CommonResponse deleteStorage(@PathVariable("storage-id") Long storageId){
        WarehouseDeleteRequest warehouseDeleteRequest = WarehouseDeleteRequest.builder().id(storageId).build();
        // Delete uses the same result rule as update: a Left gives the generic failure, a null or
        // empty string gives success, and any other string is passed back as the failure message.
        Either<Throwable,String> result = warehouseDeleteProcess.execute(warehouseDeleteRequest).getResult();
        return result.isLeft()?CommonResponse.failed("系统异常"):StringUtils.isEmpty(result.get())?CommonResponse.ok("删除仓库成功"):CommonResponse.failed(result.get());
    }

    /**
     * The five collaborators are injected through this constructor, and the controller holds no
     * other per-instance state.
     */
    public StorageManagementController(WarehouseCreateProcess warehouseCreateProcess, WarehouseGetProcess warehouseGetProcess, WarehouseQueryFacade warehouseQueryFacade, WarehouseUpdateProcess warehouseUpdateProcess, WarehouseDeleteProcess warehouseDeleteProcess) {
        this.warehouseCreateProcess = warehouseCreateProcess;
        this.warehouseGetProcess = warehouseGetProcess;
        this.warehouseQueryFacade = warehouseQueryFacade;
        this.warehouseUpdateProcess = warehouseUpdateProcess;
        this.warehouseDeleteProcess = warehouseDeleteProcess;
    }
}
