/*
 * Runs stocktaking flows for archive locations, each keyed by a workflow number from
 * inventoryWorkflowNoRule. A flow collects process rows: location rows (InventoryType._1) and
 * volume rows (InventoryType._2) under a location. Its status moves from pending to in progress
 * and then to complete, and falls back to pending if the calculation throws.
 * startInventoryCalculation checks the flow, then calls the @Async inventoryCalculation through
 * the Spring bean rather than this, so the proxy can run it on another thread. That calculation
 * clears old results and, per location, compares recorded volumes with the stored volume records,
 * saving one result row per outcome.
 */
package com.calnelor.elephant.archives.core.facade.application.inventory;

import cn.hutool.core.date.LocalDateTimeUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.archives.core.business.convert.InventoryMapper;
import com.calnelor.elephant.archives.core.business.entity.InventoryFlowEntity;
import com.calnelor.elephant.archives.core.business.entity.InventoryProcessEntity;
import com.calnelor.elephant.archives.core.business.entity.InventoryResultEntity;
import com.calnelor.elephant.archives.core.business.entity.LocationEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.entity.WarehouseEntity;
import com.calnelor.elephant.archives.core.business.enums.InventoryDeleteTypeEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.location.context.repository.LocationRepository;
import com.calnelor.elephant.archives.core.business.location.context.repository.WarehouseRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.InventoryRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryFlowDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDeleteRequest;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessListDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessResponse;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryResultResponse;
import com.calnelor.elephantarchives.dict.ExceptionFlag;
import com.calnelor.elephantarchives.dict.InventoryExceptionType;
import com.calnelor.elephantarchives.dict.InventoryStatus;
import com.calnelor.elephantarchives.dict.InventoryType;
import com.calnelor.elephantarchives.entity.InventoryProcess;
import com.calnelor.elephantarchives.entity.InventoryResult;
import com.calnelor.elephantarchives.entity.Location;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.elephantarchives.entity.Warehouse;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class InventoryFacadeImpl implements InventoryFacade {

    private final static Logger log = LoggerFactory.getLogger(InventoryFacadeImpl.class);

    /**
     * Holds flows, process rows and results, all looked up by workflow number.
     */
    private final InventoryRepository inventoryRepository;

    /**
     * Only used to draw the daily sequence for workflow numbers.
     */
    private final RedisService redisService;

    private final LocationRepository locationRepository;

    private final WarehouseRepository warehouseRepository;

    /**
     * Supplies the stored volume records that the calculation compares recorded volumes against.
     */
    private final VolumeRepository volumeRepository;

    /**
     * Converts DTOs into entities, and process rows into result rows.
     */
    private final InventoryMapper inventoryMapper;

    /**
     * 流程编号规则
     *
     * @return
     */
    @Deprecated
    private String inventoryWorkflowNoRule() {
        // 规则：PD+时间（8位）+流水号
        String time = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // The key is "PD" plus the eight-digit BASIC_ISO_DATE of today, so the Redis counter is
        // per day. The counter value is appended to the same prefix to form the number.
        String key = "PD" + time;
        // 以PD+日期作为key，进行redis自增
        return key + redisService.getIncrementNumDays(key, 5);
    }

    /**
     * 创建盘点流程
     *
     * @param dto
     */
    @Override
    public void createInventoryFlow(@Valid InventoryFlowDto dto) {
        // Whatever status or workflow number the DTO carries is overwritten on the next two lines.
        InventoryFlowEntity entity = inventoryMapper.to(dto);
        // 创建时，状态默认为：待处理
        entity.setStatus(InventoryStatus._1.getCode());
        // Uses the deprecated rule, so each new flow draws from the Redis counter for today.
        entity.setWorkflowNo(inventoryWorkflowNoRule());
        inventoryRepository.createFlow(entity);
    }

    /**
     * 根据盘点流程id，删除流程
     *
     * @param flowId
     */
    @Override
    public void deleteFlowById(@NotNull Long flowId) {
        // Fails with the user message when no flow is chosen, before the flow lookup.
        ValidateUtils.checkNotNull(flowId, "请选择盘点流程！");
        // The flow is loaded only to get its workflow number, because process rows are counted by
        // that number, not by id.
        InventoryFlowEntity entity = inventoryRepository.queryFlowById(flowId);
        // 查询盘点流程下，是否存在数据
        Integer count = inventoryRepository.processCountByFlow(entity.getWorkflowNo(), null);
        // A null count is treated as zero, so the comparison below cannot unbox null.
        count = count == null ? 0 : count;
        // The guard is about process rows still recorded under the flow, which must be cleared
        // before deletion.
        ValidateUtils.checkArgument(count > 0, "未清空流程中已录入数据！");
        // 执行删除
        inventoryRepository.deleteFlowById(flowId);
    }

    @Override
    public void addProcessLocation(@Valid InventoryProcessListDto dto) {
        List<InventoryProcessDto> list = dto.getList();
        // Reads the first entry, so the list must not be empty. Its workflow number is used to log
        // duplicates.
        String workflowNo = list.get(0).getWorkflowNo();
        // 校验档案室是否存在
        List<Long> warehouseIds = list.stream().map(InventoryProcessDto::getWarehouseId).collect(Collectors.toList());
        List<Long> dataWarehouses = ToMapConverter.map2entity(warehouseRepository.findWarehouseByIds(warehouseIds), WarehouseEntity.class)
                .stream().map(Warehouse::getId).collect(Collectors.toList());
        warehouseIds.forEach(id -> {
            if (!dataWarehouses.contains(id)) {
                throw new ApplicationException("未查到该档案室:" + id);
            }
        });
        // 校验库位是否存在
        List<Long> locationIds = list.stream().map(InventoryProcessDto::getLocationId).collect(Collectors.toList());
        // Same existence check for locations. An id missing from the lookup result raises an error
        // naming that id.
        List<Long> dataLocations = ToMapConverter.map2entity(locationRepository.findLocationByIds(locationIds), LocationEntity.class)
                .stream().map(Location::getId).collect(Collectors.toList());
        locationIds.forEach(id -> {
            if (!dataLocations.contains(id)) {
                throw new ApplicationException("未查到该库位:" + id);
            }
        });
        // 查询流程下记录的库位
        List<InventoryProcessEntity> dataList = inventoryRepository.queryProcessByFlowNoAndType(list.get(0).getWorkflowNo(), InventoryType._1.getCode());
        // 获取要执行存入数据库的列表
        List<InventoryProcessEntity> entityList = list.stream().filter(a -> {
            // Location rows are meant to carry no volume number; this guard concerns the volume
            // number of each entry.
            ValidateUtils.checkArgument(StrUtil.isNotBlank(a.getVolumeNo()), "不允许添加分册信息！");
            // Skips locations already recorded as location rows in the flow, so resubmitting a
            // location is a logged no-op instead of a duplicate row.
            if (dataList.stream().anyMatch(b -> a.getLocationId().equals(b.getLocationId()))) {
                log.warn("已添加该库位：{}->{}", workflowNo, a.getLocationId());
                return false;
            }
            return true;
        }).map(a -> {
            InventoryProcessEntity entity = inventoryMapper.to(a);
            // Marks the row as a location row, which later drives grouping, deletion rules and the
            // calculation.
            entity.setType(InventoryType._1.getCode());
            return entity;
        }).collect(Collectors.toList());
        // Nothing is written when every entry was already recorded.
        if (CollectionUtils.isNotEmpty(entityList)) {
            inventoryRepository.saveProcess(entityList);
        }
    }

    @Override
    public void addProcessVolume(@Validated(InventoryProcessDto.AddVolume.class) InventoryProcessDto dto) {
        // The AddVolume validation group applies here instead of the default constraints.
        InventoryProcessEntity entity = inventoryMapper.to(dto);
        // 去除前后空格
        entity.setVolumeNo(entity.getVolumeNo().trim());
        // 查询分册信息
        InventoryProcessEntity data = inventoryRepository.queryProcessByVolumeNo(entity.getWorkflowNo(), entity.getVolumeNo());
        // The lookup uses the trimmed number, so " A1 " and "A1" count as the same volume within a
        // flow.
        if (data == null) {
            // A new volume becomes a type _2 row under the given location.
            entity.setType(InventoryType._2.getCode());
            inventoryRepository.saveProcess(entity);
        } else {
            // 判断是否为同一个库
            if (!entity.getLocationId().equals(data.getLocationId())) {
                // A volume may be recorded at only one location per flow; it must be deleted there
                // before it is added here.
                ValidateUtils.throwMessage("该分册已在其他库位中录入，请先删除后添加：" + entity.getVolumeNo());
            } else {
                // Re-adding the same volume at the same location is only logged, which keeps the
                // call idempotent.
                log.warn("已添加该分册：{}->{}", entity.getWorkflowNo(), data.getVolumeNo());
            }
        }
    }

    @Override
    public void deleteProcessByType(@Valid InventoryProcessDeleteRequest request) {
        String workflowNo = request.getWorkflowNo();
        String locationId = request.getLocationId();
        // The request type arrives as a string; it is parsed to an int and mapped to the enum. An
        // unknown value raises "类型不正确！".
        InventoryDeleteTypeEnum deletType = InventoryDeleteTypeEnum.fromValue(NumberUtil.parseInt(request.getType())).orElseThrow(() -> new ApplicationException("类型不正确！"));
        // locationId is also a string in the request and is converted with CommonTools.getLong in
        // each branch.
        switch (deletType) {
            case LOCATION:
                this.deleteLocation(workflowNo, CommonTools.getLong(locationId));
                break;
            case LOCATION_EMPTY:
                this.emptyLocation(workflowNo, CommonTools.getLong(locationId));
                break;
            case VOLUME:
                this.deleteVolume(workflowNo, CommonTools.getLong(locationId), request.getVolumeNo());
                break;
            // No action for any other enum value.
            default:
        }
    }

    /**
     * 删除库位
     *
     * @param workflowNo
     * @param locationId
     */
    private void deleteLocation(String workflowNo, Long locationId) {
        List<InventoryProcessEntity> list = inventoryRepository.queryProcessByLocationId(workflowNo, locationId);
        // 是否存在记录的分册，若存在分册，不允许删除
        long sum = list.stream().filter(a -> InventoryType._2.getCode().equals(a.getType())).count();
        // A location that still has volume rows cannot be deleted; it must first be emptied via
        // LOCATION_EMPTY.
        if (sum > 0) {
            ValidateUtils.throwMessage("请先清空库位下已录入分册信息！");
        }
        // Deletes only the location rows, one by one, and counts them. A count of zero means the
        // location was never recorded in this flow.
        long deleteSum = list.stream().filter(a -> InventoryType._1.getCode().equals(a.getType())).peek(a -> inventoryRepository.deleteProcessById(a.getId())).count();
        if (deleteSum == 0) {
            log.warn("删除库位时，无此库位：{}->{}", workflowNo, locationId);
        }
    }

    /**
     * 清空库位
     *
     * @param workflowNo
     * @param locationId
     */
    private void emptyLocation(String workflowNo, Long locationId) {
        // Opposite of deleteLocation: removes only the volume rows and keeps the location row, so
        // the location stays in the flow.
        List<InventoryProcessEntity> list = inventoryRepository.queryProcessByLocationId(workflowNo, locationId);
        // 清空库位分册
        long sum = list.stream().filter(a -> InventoryType._2.getCode().equals(a.getType())).peek(a -> inventoryRepository.deleteProcessById(a.getId())).count();
        // 打印日志
        if (sum == 0) {
            // Emptying an already empty location is not an error, only a warning.
            log.warn("清空库位时，库位下无分册信息：{}->{}", workflowNo, locationId);
        }
    }

    /**
     * 删除分册
     *
     * @param workflowNo
     * @param locationId
     * @param volumeNo
     */
    private void deleteVolume(String workflowNo, Long locationId, String volumeNo) {
        // A volume number is required for this delete type.
        ValidateUtils.checkArgument(StrUtil.isBlank(volumeNo), "缺少分册号参数！");
        // 根据分册号查询数据
        Optional<InventoryProcessEntity> entity = Optional.ofNullable(inventoryRepository.queryProcessByVolumeNo(workflowNo, volumeNo));
        // A volume number that is not recorded is only logged, so deleting twice does no harm.
        if (entity.isPresent()) {
            // 判断是否为同一个库
            if (locationId.equals(entity.get().getLocationId())) {
                // Deletes only when the row sits at the requested location. This mirrors the
                // single-location rule in addProcessVolume.
                inventoryRepository.deleteProcessById(entity.get().getId());
            } else {
                ValidateUtils.throwMessage("该分册已在其他库位中录入，请在该库位下删除！");
            }
        } else {
            log.warn("删除分册时，库位下无分册信息：{}->{}", workflowNo, volumeNo);
        }
    }

    @Override
    public List<InventoryProcessResponse> queryProcessByFlowNo(@NotBlank(message = "流程编号不能为空!") String workflowNo) {
        // Same blank check as the @NotBlank constraint, for calls that bypass the proxy.
        ValidateUtils.checkArgument(StrUtil.isBlank(workflowNo), "缺少参数！");
        // 查询流程下处理数据
        List<InventoryProcessEntity> list = inventoryRepository.queryProcessByFlowNoAndType(workflowNo, null);
        // 根据库位进行分组
        Map<Long, List<InventoryProcessEntity>> map = list.stream().collect(Collectors.groupingBy(InventoryProcess::getLocationId));
        // One response per location. Groups come from groupingBy with its default map, so the
        // order of locations is not guaranteed.
        List<InventoryProcessResponse> responseList = new ArrayList<>();
        map.forEach((key, value) -> {
            InventoryProcessResponse response = new InventoryProcessResponse();
            // The location row fills the header fields and is dropped. The other rows contribute
            // their volume numbers. A group without a location row keeps null header fields.
            List<String> volumes = value.stream()
                    .filter(a -> {
                        if (InventoryType._1.getCode().equals(a.getType())) {
                            response.setWorkflowNo(a.getWorkflowNo());
                            response.setLocationId(CommonTools.getString(a.getLocationId()));
                            response.setWarehouseId(CommonTools.getString(a.getWarehouseId()));
                            return false;
                        } else {
                            return true;
                        }
                    }).map(InventoryProcess::getVolumeNo).collect(Collectors.toList());
            // Example: a location row plus volume rows A1 and A2 give a response for that location
            // with volumes [A1, A2].
            response.setVolumes(volumes);
            responseList.add(response);
        });
        return responseList;
    }

    /**
     * 发起盘点
     *
     * @param workflowNo
     */
    @Override
    public void startInventoryCalculation(@NotBlank(message = "流程编号不能为空!") String workflowNo) {
        // Blank check repeated for callers that bypass validation.
        ValidateUtils.checkArgument(StrUtil.isBlank(workflowNo), "缺少参数！");
        // 根据流程号查询流程信息
        InventoryFlowEntity flowEntity = Optional.ofNullable(inventoryRepository.queryFlowByFlowNo(workflowNo))
                .orElseThrow(() -> new ApplicationException("未根据流程号查询到流程信息：" + workflowNo));
        // 是否处于待处理状态
        if (!InventoryStatus._1.getCode().equals(flowEntity.getStatus())) {
            // Only a pending flow may start. A flow in progress or already complete is rejected,
            // and its status description is shown.
            ValidateUtils.throwMessage("该流程盘点状态为：" + InventoryStatus.fromCode(flowEntity.getStatus()).getDesc());
        }
        // 查询流程下所有处理数据
        List<InventoryProcessEntity> list = inventoryRepository.queryProcessByFlowNoAndType(workflowNo, null);
        // A flow with no process rows cannot start. Otherwise the work goes to the bean from
        // SpringContextUtils, because a direct this call would skip the proxy and run
        // synchronously.
        if (CollectionUtils.isEmpty(list)) {
            ValidateUtils.throwMessage("请先录入信息后，再发起盘点！");
        }
        // 执行盘点
        SpringContextUtils.getBean(InventoryFacade.class).inventoryCalculation(workflowNo, list, flowEntity);
    }

    /**
     * 盘点计算
     *
     * @param workflowNo
     * @param list
     * @param flowEntity
     */
    @Async
    @Override
    public void inventoryCalculation(String workflowNo, List<InventoryProcessEntity> list, InventoryFlowEntity flowEntity) {
        // 修改流程为：盘点中
        this.updateFlowStatus(flowEntity.getId(), InventoryStatus._2);
        // The status is set to in progress before the try, so a second start is refused by the
        // pending check while this one runs.
        try {
            long startTime = System.currentTimeMillis();
            // Clearing results first makes a rerun replace, not add to, the results of an earlier
            // run.
            log.info("开始盘点：{}", workflowNo);
            // 清空盘点结果
            this.emptyResult(workflowNo);
            // 根据库位进行分组
            Map<Long, List<InventoryProcessEntity>> map = list.stream().collect(Collectors.groupingBy(InventoryProcess::getLocationId));
            // Each location is calculated and saved on its own. If a later location fails, results
            // already saved for earlier ones remain until the next run clears them.
            map.forEach((key, value) -> {
                log.info("开始盘点库位：{}", key);
                // 盘点库位
                checkLocation(workflowNo, key, value);
                log.info("盘点库位结束：{}", key);
            });
            long endTime = System.currentTimeMillis();
            // Elapsed time is in milliseconds.
            log.info("盘点结束：{}，耗时：{}", workflowNo, endTime - startTime);
            // 修改流程为：盘点完成
            this.updateFlowStatus(flowEntity.getId(), InventoryStatus._3);
        } catch (RuntimeException e) {
            // On a runtime failure the flow goes back to pending so it can be started again. The
            // exception is rethrown, and on an @Async void method it reaches Spring's uncaught
            // async handler, not the original caller.
            log.error("盘点失败：{}", workflowNo, e);
            // 恢复流程为：待处理
            this.updateFlowStatus(flowEntity.getId(), InventoryStatus._1);
            throw e;
        }
    }

    /**
     * 计算具体某个库位的情况
     *
     * @param workflowNo
     */
    private void checkLocation(String workflowNo, Long locationId, List<InventoryProcessEntity> list) {
        // 盘点结果列表
        List<InventoryResultEntity> resultList = new ArrayList<>();
        // 档案室ID
        Long warehouseId = list.get(0).getWarehouseId();
        // 从库位的处理数据中，筛选录入的分册
        Map<String, InventoryProcessEntity> volumeMap = list.stream().filter(a -> {
            // The location row is copied into the results as it is and left out of the volume map.
            // The map then holds only recorded volumes keyed by volume number.
            if (InventoryType._1.getCode().equals(a.getType())) {
                // 将库位数据添加到盘点结果中
                InventoryResultEntity resultEntity = inventoryMapper.to(a);
                resultList.add(resultEntity);
                return false;
            } else {
                return true;
            }
        }).collect(Collectors.toMap(InventoryProcess::getVolumeNo, v -> v));
        // Duplicate volume numbers at one location would make Collectors.toMap throw
        // IllegalStateException. addProcessVolume stops this by allowing a volume at only one
        // location per flow.
        log.info("库位中已录入分册：{}", JSON.toJSONString(volumeMap.keySet()));
        // 根据库位编号，查询实际分册信息
        List<VolumeEntity> volumeList = volumeRepository.queryVolumeByLocationId(locationId);
        /**
         * 1、实物中分册，流程中不存在：实物缺失
         * 2、流程中分册，实物中不存在，该分册是否存在于其他库位中，存在：库位不一致，不存在：系统缺失
         */
        // 处理缺失分册
        List<String> missVolumes = volumeList.stream().filter(a -> {
            // 获取流程中数据
            InventoryProcessEntity processEntity = volumeMap.get(a.getVolumeNo());
            // A stored volume at this location that was not recorded gives a flagged result with
            // exception type _3.
            if (processEntity == null) {
                // 实物缺失
                InventoryResultEntity resultEntity = new InventoryResultEntity();
                resultEntity.setWorkflowNo(workflowNo);
                resultEntity.setLocationId(a.getLocationId());
                resultEntity.setType(InventoryType._2.getCode());
                resultEntity.setVolumeNo(a.getVolumeNo());
                resultEntity.setWarehouseId(a.getWarehouseId());
                resultEntity.setExceptionFlag(ExceptionFlag._1.getCode());
                resultEntity.setExceptionType(InventoryExceptionType._3.getCode());
                // ext links the result back to the stored volume record by its id.
                resultEntity.setExt(MapUtil.of("inventoryRecordVolume.id", a.getId()));
                resultList.add(resultEntity);
                return true;
            } else {
                // 实物为正常档案    库位一致
                InventoryResultEntity resultEntity = inventoryMapper.to(processEntity);
                resultEntity.setExceptionFlag(ExceptionFlag._0.getCode());
                resultEntity.setExt(MapUtil.of("inventoryRecordVolume.id", a.getId()));
                resultList.add(resultEntity);
                // Removing matched volumes leaves in volumeMap only the recorded volumes that are
                // not stored at this location. The extras step below relies on this.
                volumeMap.remove(a.getVolumeNo());
                return false;
            }
        }).map(Volume::getVolumeNo).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(missVolumes)) {
            log.info("实物缺失分册：{}", JSON.toJSONString(missVolumes));
        }
        // 处理多余分册
        if (MapUtils.isNotEmpty(volumeMap)) {
            // Recorded extras are looked up across all locations. A hit elsewhere is a location
            // mismatch; no hit at all is a system gap.
            List<VolumeEntity> volumeByVolumeNos = volumeRepository.queryVolumeByVolumeNo(new ArrayList<>(volumeMap.keySet()));
            // Matches at this location were already removed above, so this filter keeps only
            // volumes stored at another location.
            List<String> differenceVolumes = volumeByVolumeNos.stream().filter(a -> !locationId.equals(a.getLocationId())).map(a -> {
                //获取库位
                LocationEntity locationEntity = Optional.ofNullable(ToMapConverter.map2entity(locationRepository.findLocationById(a.getLocationId()), LocationEntity.class)).orElseGet(LocationEntity::new);
                // 库位不一致：库位异常
                InventoryResultEntity resultEntity = new InventoryResultEntity();
                // The mismatch result is filed under the location being checked and its warehouse,
                // not under the stored location.
                resultEntity.setWorkflowNo(workflowNo);
                resultEntity.setLocationId(locationId);
                resultEntity.setType(InventoryType._2.getCode());
                resultEntity.setVolumeNo(a.getVolumeNo());
                resultEntity.setWarehouseId(warehouseId);
                resultEntity.setExceptionFlag(ExceptionFlag._1.getCode());
                resultEntity.setExceptionType(InventoryExceptionType._2.getCode());
                resultEntity.setExt(MapUtil.of("inventoryRecordVolume.id", a.getId()));
                // The remark names the stored location as area-cabinet-row-col. A location that
                // cannot be found gives an empty LocationEntity, so the parts print as null
                // instead of failing.
                resultEntity.setRemark(StrUtil.format("分册信息在当前库位中不存在，在其他库位中（{}-{}-{}-{}）", locationEntity.getArea(), locationEntity.getCabinetNo(), locationEntity.getRow(), locationEntity.getCol()));
                resultList.add(resultEntity);
                // Removing these leaves only volumes found at no location at all.
                volumeMap.remove(a.getVolumeNo());
                return a.getVolumeNo();
            }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(differenceVolumes)) {
                log.info("库位不一致分册：{}", JSON.toJSONString(differenceVolumes));
            }
            // 多余档案
            volumeMap.forEach((key, value) -> {
                // Example: recorded A, B, C and stored at this location A, D. A is normal and D
                // gives _3. B, stored at location M, gives _2. C, found nowhere, gives _1.
                InventoryResultEntity resultEntity = inventoryMapper.to(value);
                // 系统缺失：系统异常
                resultEntity.setExceptionFlag(ExceptionFlag._1.getCode());
                // 异常类型
                resultEntity.setExceptionType(InventoryExceptionType._1.getCode());
                // System-gap results keep the fields of the process row, with exception flag _1
                // and type _1.
                resultList.add(resultEntity);
            });
            // Every result for the location, including the copied location row, is saved in one
            // saveResult call after this.
            if (CollectionUtils.isNotEmpty(volumeMap.keySet())) {
                log.info("系统缺失分册：{}", JSON.toJSONString(volumeMap.keySet()));
            }
        }
        // 存储结果汇总
        inventoryRepository.saveResult(resultList);
    }

    /**
     * 修改盘点状态
     *
     * @param id
     * @param status
     */
    private void updateFlowStatus(Long id, InventoryStatus status) {
        // Partial update by id. Only status and endDate are set, so other flow fields are
        // presumably left unchanged by the repository.
        InventoryFlowEntity entity = new InventoryFlowEntity();
        entity.setId(id);
        // endDate is stamped on every status change, including the reset to pending after a
        // failure.
        entity.setEndDate(LocalDateTimeUtil.now());
        entity.setStatus(status.getCode());
        inventoryRepository.updateFlow(entity);
    }

    /**
     * 清空结果
     *
     * @param workflowNo
     */
    private void emptyResult(String workflowNo) {
        List<InventoryResultEntity> list = inventoryRepository.queryResultByFlowNo(workflowNo);
        if (CollectionUtils.isNotEmpty(list)) {
            // Results are deleted one row at a time by id.
            list.forEach(a -> inventoryRepository.deleteResultById(a.getId()));
            log.info("清空结果表：{} 数量：{}", workflowNo, list.size());
        }
    }

    @Override
    public List<InventoryResultResponse> queryResultByFlowNo(@NotBlank(message = "流程编号不能为空!") String workflowNo) {
        // Blank check repeated for callers that bypass validation.
        ValidateUtils.checkArgument(StrUtil.isBlank(workflowNo), "缺少参数！");
        List<InventoryResultEntity> list = inventoryRepository.queryResultByFlowNo(workflowNo);
        // 根据库位进行分组
        Map<Long, List<InventoryResultEntity>> map = list.stream().collect(Collectors.groupingBy(InventoryResult::getLocationId));
        List<InventoryResultResponse> responseList = new ArrayList<>();
        // One response per location, in no guaranteed order.
        map.forEach((key, value) -> {
            InventoryResultResponse response = new InventoryResultResponse();
            // The location row fills the header and is not counted. Other rows count only when
            // flagged _1. Example: a location row plus four volume results, two flagged, gives
            // exceptionCount 2.
            Long count = value.stream()
                    .filter(a -> {
                        if (InventoryType._1.getCode().equals(a.getType())) {
                            response.setWorkflowNo(a.getWorkflowNo());
                            response.setLocationId(CommonTools.getString(a.getLocationId()));
                            response.setWarehouseId(CommonTools.getString(a.getWarehouseId()));
                            return false;
                        } else {
                            return ExceptionFlag._1.getCode().equals(a.getExceptionFlag());
                        }
                    }).count();
            response.setExceptionCount(count);
            responseList.add(response);
        });
        return responseList;
    }

    /**
     * Constructor injection. All collaborators are final and set once here.
     */
    public InventoryFacadeImpl(InventoryRepository inventoryRepository, RedisService redisService, LocationRepository locationRepository, WarehouseRepository warehouseRepository, VolumeRepository volumeRepository, InventoryMapper inventoryMapper) {
        this.inventoryRepository = inventoryRepository;
        this.redisService = redisService;
        this.locationRepository = locationRepository;
        this.warehouseRepository = warehouseRepository;
        this.volumeRepository = volumeRepository;
        this.inventoryMapper = inventoryMapper;
    }
}
