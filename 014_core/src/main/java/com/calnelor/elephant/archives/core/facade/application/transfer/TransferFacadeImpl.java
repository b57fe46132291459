/*
 * Implements the transfer workflow. A flow record is created with a generated number. Volumes are
 * attached to it as pending operations while being taken out of the warehouse. Each operation then
 * gets a target location and custody type and is marked handled. Finishing the flow stores every
 * operation's volume at its target and closes the flow. An operation reaches its volume through
 * the id kept in its ext map under "transferFlowOtoVolume.id", which both removal and storage
 * read. Add, remove and finish run inside redisService.lock with a key made of the method name and
 * the workflow number, so each lock is per method and per flow.
 */
package com.calnelor.elephant.archives.core.facade.application.transfer;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.LocalDateTimeUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;

import com.calnelor.elephant.archives.core.business.entity.LocationEntity;
import com.calnelor.elephant.archives.core.business.entity.TransferFlowEntity;
import com.calnelor.elephant.archives.core.business.entity.TransferOperationEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.location.context.repository.LocationRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.TransferRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferAddDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferFlowDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferRemoveDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferSetTargetDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferSetTargetListDto;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageCommand;
import com.calnelor.elephantarchives.dict.CustodyType;
import com.calnelor.elephantarchives.dict.HandleStatus;
import com.calnelor.elephantarchives.dict.OutboundType;
import com.calnelor.elephantarchives.dict.TransferStatus;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.TransferOperation;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class TransferFacadeImpl implements TransferFacade{

    private static final Logger log = LoggerFactory.getLogger(TransferFacadeImpl.class);

    private final TransferRepository transferRepository;

    private final RedisService redisService;

    private final LocationRepository locationRepository;

    private final VolumeRepository volumeRepository;

    private final VolumeService volumeService;

    /**
     * 自定义转移流程生成规则
     * @return
     */
    @Deprecated
    private String transferWorkflowNoRule(){
        // BASIC_ISO_DATE formats today's date as yyyyMMdd, so the key, and with it the Redis
        // counter it names, changes each day.
        String time = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String key = "ZY" + time;
        // The number is the key followed by what getIncrementNumDays returns for it; the 5 is
        // passed on unchanged. Although marked deprecated, this rule is still what
        // createTransferFlow uses.
        return key + redisService.getIncrementNumDays(key, 5);
    }

    @Override
    public void createTransferFlow(@Validated(TransferFlowDto.Create.class) TransferFlowDto dto) {
        TransferFlowEntity entity = new TransferFlowEntity();
        entity.setRemark(dto.getRemark());
        // A new flow starts at status _0; finishTransfer later sets _1.
        entity.setStatus(TransferStatus._0.getCode());
        // The workflow number is generated here rather than taken from the DTO, and the other
        // operations identify the flow by it.
        entity.setWorkflowNo(transferWorkflowNoRule());
        transferRepository.createFlow(entity);
    }

    /**
     * 通过ID删除流程
     * @param dto
     */
    @Override
    public void deleteFlowById(@Validated(TransferFlowDto.Delete.class) TransferFlowDto dto) {
        TransferFlowEntity entity = Optional.ofNullable(transferRepository.queryFlowById(dto.getId()))
                .orElseThrow(() -> new BusinessException("无此流程！"));
        // The flow's operations are counted by workflow number with a null second argument, and a
        // null result counts as 0.
        Integer count = Optional.ofNullable(transferRepository.operationCountByFlow(entity.getWorkflowNo(), null)).orElse(0);
        ValidateUtils.checkArgument(count > 0, "未清空流程中已录入数据！");
        transferRepository.deleteFlowById(dto.getId());
    }

    @Override
    public void updateTransferFlow(@Validated(TransferFlowDto.Update.class) TransferFlowDto dto) {
        // Loading first makes an unknown id fail with BusinessException before any update is sent.
        TransferFlowEntity entity = Optional.ofNullable(transferRepository.queryFlowById(dto.getId()))
                .orElseThrow(() -> new BusinessException("无此流程！"));
        entity.setRemark(dto.getRemark());
        entity.setId(dto.getId());
        transferRepository.updateFlow(entity);
    }

    @Override
    @OqsTransactional
    public void addOperationVolume(@Valid TransferAddDto dto) {
        // The duplicate check against existing operations and the save both happen inside the lock
        // for this workflow number.
        redisService.lock("addOperationVolume:" + dto.getWorkflowNo(), () -> {
            List<String> volumeNos = dto.getVolumeNos();
            String workflowNo = dto.getWorkflowNo();
            List<VolumeEntity> volumeList = volumeRepository.queryVolumeByVolumeNo(volumeNos);
            // Volumes are indexed by number for the lookup below, and each returned number must be
            // among the requested ones. If the query returns two volumes with the same number,
            // Collectors.toMap throws IllegalStateException.
            Map<String, VolumeEntity> volumeMap = volumeList.stream().peek(volume -> {
                if (!volumeNos.contains(volume.getVolumeNo())){
                    throw new ApplicationException("未查到分册号:" + volume.getVolumeNo());
                }
            }).collect(Collectors.toMap(VolumeEntity::getVolumeNo, v -> v));
            // These are the volume numbers of the flow's existing operations. A requested number
            // found here is skipped with a warning instead of failing the call: requesting A, B, C
            // when B is already attached builds operations only for A and C.
            Set<String> volumeKeySet = transferRepository.queryOperationByHandlerStatus(workflowNo, null).stream().map(TransferOperation::getVolumeNo).collect(Collectors.toSet());
            // This list is filled as a side effect of the map step, so it holds exactly the
            // volumes that get a new operation.
            List<Long> volumeIds = new ArrayList<>();
            List<TransferOperationEntity> entityList = volumeNos.stream().filter(volumeNo -> {
                if (volumeKeySet.contains(volumeNo)) {
                    log.warn("已添加该分册：{}", volumeNo);
                    return false;
                }
                return true;
            }).map(volumeNo -> {
                VolumeEntity volumeEntity = volumeMap.get(volumeNo);
                // A requested number that the volume query did not return fails here with
                // ApplicationException.
                Assert.notNull(volumeEntity, () -> new ApplicationException("未查到分册号:" + volumeNo));

                // Every check runs while the list is being collected, before anything is saved, so
                // one failing volume aborts the whole batch.
                ValidateUtils.checkArgument(!VolumeStorageStatus._2.getCode().equals(volumeEntity.getStatus()), "该分册未入库，请先入库："+ volumeEntity.getVolumeNo());

                TransferOperationEntity entity = new TransferOperationEntity();
                entity.setWorkflowNo(workflowNo);
                entity.setVolumeNo(volumeNo);
                entity.setHandlerStatus(HandleStatus.PENDING.getCode());
                entity.setOriginalLocationId(volumeEntity.getLocationId());
                volumeIds.add(volumeEntity.getId());
                // The volume id stored in ext is what removeTransferOperation and storage later
                // read to reach the volume.
                entity.setExt(MapUtil.of("transferFlowOtoVolume.id", volumeEntity.getId()));
                return entity;
            }).collect(Collectors.toList());

            // When every requested volume was already attached, nothing is taken out or saved.
            // Otherwise the volumes leave the warehouse with outbound type TRANSFER before their
            // pending operations are saved.
            if (CollectionUtils.isNotEmpty(entityList)) {
                // 出库。
                volumeService.volumeOutOfWarehouse(volumeIds, OutboundType.TRANSFER);
                transferRepository.saveAndUpdateOperation(entityList);
            }
        });
    }


    /**
     * 添加目标位置、保管类型。
     * @param dto
     */
    @Override
    @OqsTransactional
    public void setTransferLocation(@Valid TransferSetTargetListDto dto) {
        final String workflowNo = dto.getWorkflowNo();
        List<TransferSetTargetDto> list = dto.getList();
        // Each target is checked against its stored operation, fetched one by one. A pending
        // operation goes on to be updated. An operation already handled is compared by target id
        // and then dropped with a warning, so a repeated request does not update it again.
        List<TransferOperationEntity> entityList = list.stream().filter(targetDto -> {
            TransferOperationEntity entity = transferRepository.queryOperationById(targetDto.getOperationId());
            Assert.notNull(entity, () -> new ApplicationException("无此记录：" + targetDto.getOperationId()));
            if (HandleStatus.PENDING.getCode().equals(entity.getHandlerStatus())) {
                return true;
            }
            ValidateUtils.checkArgument(targetDto.getTargetId().equals(entity.getTargetId()), "重复设置该分册，2次设置的库位不一致！" + entity.getVolumeNo());
            log.warn("workflowNo:{},分册:{},已添加至已处理，重复添加!", workflowNo, entity.getVolumeNo());
            return false;
        }).map(targetDto -> {
            // The update entity carries only the id, the HANDLED status, the custody type and the
            // target id.
            TransferOperationEntity entity = new TransferOperationEntity();
            entity.setId(targetDto.getOperationId());
            entity.setHandlerStatus(HandleStatus.HANDLED.getCode());
            // An unknown custody code, where fromCode gives null, fails with BusinessException
            // before anything is saved.
            CustodyType type = Optional.ofNullable(CustodyType.fromCode(targetDto.getCustodyType()))
                    .orElseThrow(() -> new BusinessException("保管类型不正确！"));
            entity.setCustodyType(type.getCode());
            entity.setTargetId(targetDto.getTargetId());
            return entity;
        }).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(entityList)) {
            transferRepository.saveAndUpdateOperation(entityList);
        }
    }

    /**
     * 删除转移操作
     * @param removeDto
     */
    @Override
    @OqsTransactional
    public void removeTransferOperation(@Valid TransferRemoveDto removeDto) {
        final String workflowNo = removeDto.getWorkflowNo();
        List<Long> ids = removeDto.getIds();
        redisService.lock("removeTransferOperation:" + workflowNo, ()->{
            // Only the given operation ids are loaded. For each operation the volume is first put
            // back into storage and then the operation is deleted, undoing what addOperationVolume
            // did.
            List<TransferOperationEntity> list = transferRepository.queryOperationByIds(ids);
            list.forEach(entity -> {
                // The id that addOperationVolume wrote to ext is wrapped in a one-element list for
                // the volume service.
                List<Long> volumeIds = CollUtil.toList(CommonTools.getLong(entity.getExt().get("transferFlowOtoVolume.id")));
                //保管回退。
                volumeService.volumeReStorageWarehouse(volumeIds);
                //删除分册操作。
                transferRepository.deleteOperationById(entity.getId());
            });
            return null;
        });
    }


    @Override
    @OqsTransactional
    public void finishTransfer(@NotBlank String workflowNo) {
        redisService.lock("finishTransfer:" + workflowNo, ()->{
            // 1、判断流程是否存在且进行中。
            TransferFlowEntity flowEntity = Optional.ofNullable(transferRepository.queryFlowByFlowNo(workflowNo))
                    .orElseThrow(() -> new BusinessException("无此流程!"));
            ValidateUtils.checkArgument(TransferStatus._1.getCode().equals(flowEntity.getStatus()), "流程已完成转移，请勿重复操作！");

            // 2、保管操作
            List<TransferOperationEntity> list = transferRepository.queryOperationByHandlerStatus(workflowNo, null);
            // Each operation is checked, then stored, before the flow status changes.
            list.forEach(entity -> {
                ValidateUtils.checkArgument(HandleStatus.PENDING.getCode().equals(entity.getHandlerStatus()), "流程中还存在待处理分册：" + entity.getVolumeNo());
                storage(entity);
            });
            long count = list.size();

            // The empty case is checked only after the loop. An empty list stores nothing, gives
            // count 0, and reaches throwMessage before the status update.
            if (count < 1) {
                ValidateUtils.throwMessage("请先添加转移目标库位!");
            }

            // 3、修改流程状态
            TransferFlowEntity entity = new TransferFlowEntity();
            entity.setId(flowEntity.getId());
            entity.setStatus(TransferStatus._1.getCode());
            // 结束时间
            entity.setEndDate(LocalDateTimeUtil.now());
            transferRepository.updateFlow(entity);
            return null;
        });
    }

    /**
     * For custody INBOUND, the target id is a location whose warehouse is looked up and the volume
     * is put into that warehouse. For any other custody code, the target id goes straight to
     * outsourced storage.
     */
    private void storage(TransferOperationEntity entity){
        Long volumeId = CommonTools.getLong(entity.getExt().get("transferFlowOtoVolume.id"));
        if (CustodyType.INBOUND.getCode().equals(entity.getCustodyType())) {
            // 内部库房。
            VolumeStorageCommand volumeStorage = new VolumeStorageCommand();
            // The location comes back as a map and is converted to LocationEntity. A missing
            // location fails with ApplicationException.
            LocationEntity locationEntity = ToMapConverter.map2entity(locationRepository.findLocationById(entity.getTargetId()), LocationEntity.class);
            Assert.notNull(locationEntity, () -> new ApplicationException("未查到库位!" + entity.getTargetId()));
            // 库位
            volumeStorage.setLocationId(entity.getTargetId());
            // 库房，取自目标库位。
            volumeStorage.setWarehouseId(locationEntity.getWarehouseId());
            // The volume is passed as a one-element list. The warehouse id comes from the
            // location, so the operation only needs to store the target id.
            volumeStorage.setVolumeIds(CollUtil.toList(volumeId));
            // 入库
            volumeService.insertVolumeToWarehouse(volumeStorage);
            log.info("分册入库-内部库房保管：volumeno:{},库位:{}", entity.getVolumeNo(), entity.getTargetId());
        }else{
            // 外部库房。
            volumeService.volumeOutsourcersStorage(CollUtil.toList(volumeId), entity.getTargetId());
            log.info("分册入库-外部库房保管：volumeno:{},库位:{}", entity.getVolumeNo(), entity.getTargetId());
        }
    }


    public TransferFacadeImpl(TransferRepository transferRepository, RedisService redisService, LocationRepository locationRepository, VolumeRepository volumeRepository, VolumeService volumeService) {
        this.transferRepository = transferRepository;
        this.redisService = redisService;
        this.locationRepository = locationRepository;
        this.volumeRepository = volumeRepository;
        this.volumeService = volumeService;
    }
}
