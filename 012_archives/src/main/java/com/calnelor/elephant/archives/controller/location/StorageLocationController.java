/*
 * Exposes HTTP endpoints for storage locations within warehouses: a conditional query, a
 * parameter-bound listing, single and batch creation, single and batch deletion, and an update.
 * Most endpoints wrap their input into a request object, hand it to a dedicated process and return
 * that process's CommonResponse unchanged. The two delete endpoints instead unpack the process
 * result and build their own success or failure response. The conditional query bypasses the
 * processes, calls the query facade directly and wraps the rows into a Page. No state is shared
 * between requests beyond the injected collaborators.
 */
package com.calnelor.elephant.archives.controller.location;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.location.LocationDeleteDto;
import com.calnelor.elephant.archives.client.dto.location.LocationDto;
import com.calnelor.elephant.archives.client.dto.location.LocationUpdateRequest;
import com.calnelor.elephant.archives.client.dto.location.LocationsDeleteDto;
import com.calnelor.elephant.archives.client.dto.location.LocationsDto;
import com.calnelor.elephant.archives.controller.location.process.LocationCreateProcess;
import com.calnelor.elephant.archives.controller.location.process.LocationDeleteProcess;
import com.calnelor.elephant.archives.controller.location.process.LocationGetProcess;
import com.calnelor.elephant.archives.controller.location.process.LocationUpdateProcess;
import com.calnelor.elephant.archives.controller.location.process.LocationsCreateProcess;
import com.calnelor.elephant.archives.controller.location.process.LocationsDeleteProcess;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationGetRequest;
import com.calnelor.elephant.archives.core.facade.query.LocationQueryFacade;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.Summary;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;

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
 * 库位管理接口
 */
@ApiV1Archives
@Api(tags = "库位管理")
public class StorageLocationController {

    private static final Logger log = LoggerFactory.getLogger(StorageLocationController.class);

    /**
     * Each process serves one endpoint; like the facade, these are final fields set only in the
     * constructor.
     */
    private final LocationGetProcess locationGetProcess;
    private final LocationCreateProcess locationCreateProcess;
    private final LocationDeleteProcess locationDeleteProcess;
    private final LocationsDeleteProcess locationsDeleteProcess;
    private final LocationUpdateProcess locationUpdateProcess;
    private final LocationsCreateProcess locationsCreateProcess;
    private final LocationQueryFacade locationQueryFacade;

    /**
     * Returns rows as generic column maps; the summary total and the page both take the row count
     * reported by the facade.
     */
    @PostMapping("warehouse/query/storage-locations")
    @ApiOperation("查询仓库库位接口")
    public CommonResponse<Page<Map<String, Object>>> queryLocations(@RequestBody ConditionQueryRequest conditionQueryRequest) {
        final DataCollection<Map<String, Object>> mapDataCollection;

        // The facade is consulted only when at least one field condition has the code
        // warehouse_id; a request without it yields an empty page instead of a query over all
        // locations.
        if(conditionQueryRequest.getConditions().getFields().stream().map(FieldCondition::getCode).anyMatch(c -> StringUtils.equals(c, "warehouse_id"))){
            Either<Throwable, DataCollection<Map<String, Object>>> longs = locationQueryFacade.queryLocations(conditionQueryRequest);
            mapDataCollection = longs.get();
        }else {
            // Zero row count and no rows, so the page built below reports a total of 0.
            mapDataCollection = new DataCollection<>(0, Collections.emptyList());
        }
        Summary summary = new Summary();
        summary.setTotal(mapDataCollection.getRowNum().intValue());
        // The page carries the rows, the summary, the row count and the requested page number; for
        // example, a facade result of 37 rows for page 2 gives a total of 37 and page number 2.
        Page<Map<String, Object>> page = new Page<>(mapDataCollection.getRows(), summary, mapDataCollection.getRowNum().intValue(), conditionQueryRequest.getPageNo().intValue());
        return CommonResponse.ok("查询成功",page);
    }


    /**
     * There is no body annotation, so Spring binds query parameters onto the LocationGetRequest
     * fields; this overloads the POST query method by parameter type.
     */
    @GetMapping("/warehouse/locations")
    @ApiOperation("所有库位列表")
    public CommonResponse queryLocations(LocationGetRequest request){
        return locationGetProcess.execute(request);
    }

    @PostMapping("warehouse/storage-location")
    @ApiOperation("创建库位")
    public CommonResponse createLocation(@RequestBody @Validated LocationDto locationDto){
        return locationCreateProcess.execute(locationDto);
    }

    /**
     * The batch body is validated as a whole before being passed to its own process.
     */
    @PostMapping("warehouse/storage-locations")
    @ApiOperation("批量创建库位")
    public CommonResponse createLocations(@RequestBody @Validated LocationsDto locationsDto){
        return locationsCreateProcess.execute(locationsDto);
    }

    @DeleteMapping("warehouse/storage-location/{locationId}")
    @ApiOperation("删除库位接口")
    public CommonResponse deleteLocation(@PathVariable Long locationId){
        LocationDeleteDto locationDeleteDto= LocationDeleteDto.builder().id(locationId).build();
        // The process result is read as Either of (count, message); if the process
        // returns another shape, this fails with ClassCastException.
        Either<Throwable,Tuple2<Integer,String>> longs = locationDeleteProcess.execute(locationDeleteDto).getResult();
        // There are three outcomes: a Left becomes a generic system-error failure; a nonzero count
        // returns ok with the process message; and a count of 0 returns failed with that same
        // message. The process message therefore reaches the caller in both non-error cases.
        return longs.isLeft()?CommonResponse.failed("系统异常"):longs.get()._1!=0L?CommonResponse.ok(longs.get()._2):CommonResponse.failed(longs.get()._2);
    }

    @DeleteMapping("warehouse/storage-locations")
    @ApiOperation("批量删除库位接口")
    public CommonResponse deleteLocations(@RequestBody List<Long> locationIds){
        LocationsDeleteDto locationsDeleteDto= LocationsDeleteDto.builder().ids(locationIds).build();
        // The result is read as Either of the number of rows deleted.
        Either<Throwable, Integer> longs =locationsDeleteProcess.execute(locationsDeleteDto).getResult();
        // The failure count is not reported by the process but derived as the number of requested
        // ids minus the deleted count. For example, 5 ids with 3 removed reports 3 succeeded and 2
        // failed.
        int total = locationIds.size();
        return longs.isLeft()?CommonResponse.failed("系统异常"):CommonResponse.ok("删除库位成功:"+longs.get()+"条,失败:"+(total-longs.get())+"条");
    }
    
    /**
     * The path id and the body are merged into one update request; unlike the create endpoints,
     * the body here carries no validation annotation.
     */
    @PutMapping("warehouse/storage-locations/{locationId}")
    @ApiOperation("更新组织权限")
    public CommonResponse updatedEnableStatus(@PathVariable Long locationId, @RequestBody LocationDto location){
        LocationUpdateRequest locationUpdateRequest = LocationUpdateRequest.builder().id(locationId).locationDto(location).build();
        return locationUpdateProcess.execute(locationUpdateRequest);

    }

    /**
     * All seven collaborators are injected here, and the controller keeps no other per-instance
     * state.
     */
    public StorageLocationController(LocationGetProcess locationGetProcess, LocationCreateProcess locationCreateProcess, LocationDeleteProcess locationDeleteProcess, LocationsDeleteProcess locationsDeleteProcess, LocationUpdateProcess locationUpdateProcess, LocationsCreateProcess locationsCreateProcess, LocationQueryFacade locationQueryFacade) {
        this.locationGetProcess = locationGetProcess;
        this.locationCreateProcess = locationCreateProcess;
        this.locationDeleteProcess = locationDeleteProcess;
        this.locationsDeleteProcess = locationsDeleteProcess;
        this.locationUpdateProcess = locationUpdateProcess;
        this.locationsCreateProcess = locationsCreateProcess;
        this.locationQueryFacade = locationQueryFacade;
    }
}
