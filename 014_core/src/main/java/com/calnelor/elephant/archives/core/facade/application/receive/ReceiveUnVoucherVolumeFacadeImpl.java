/*
 * Stores batches of non-voucher volumes, each with its archive files. receiveUnVoucherVolumes
 * loops over the batch and calls dealUnVoucherVolume through the Spring bean for each entry. It
 * counts successes and failures and collects failed volume names into one message.
 * dealUnVoucherVolume saves the volume, then each of its files, linking every file to the new
 * volume id. The result is a Left when nothing succeeded and a Right otherwise, so a partly failed
 * batch is still a Right.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.TenantService;
import com.calnelor.elephant.archives.core.business.management.context.service.CommonService;
import com.calnelor.elephant.archives.core.business.management.context.service.UnVoucherVolumeService;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.facade.dto.volume.UnVoucherVolumeDto;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ReceiveUnVoucherVolumeFacadeImpl implements ReceiveUnVoucherVolumeFacade {
    private static final Logger log = LoggerFactory.getLogger(ReceiveUnVoucherVolumeFacadeImpl.class);

    private final TenantService tenantService;
    private final CompanyService companyService;
    private final OrgService orgService;

    private final UnVoucherVolumeService unVoucherVolumeService;

    private final CommonService commonService;

    @Override
    public Either<String, String> receiveUnVoucherVolumes(List<UnVoucherVolumeDto> volumeEntityList) {
        // A list of 100 or more entries is rejected as a whole before any volume is processed. An
        // empty list passes this check and ends as a Left with zero successes.
        if (volumeEntityList.size() > 99) {
            return Either.left("单次传输不能超过100条");
        }
        // The message is built up across the loop: the received count, then a bracketed name for
        // each failure, then the failure count if there is any, then the success count. For three
        // volumes where only the one named A fails, it reads received 3, [A], 1 failed, 2
        // succeeded, and is returned as a Right.
        StringBuilder result = new StringBuilder("本次共接收").append(volumeEntityList.size()).append("条数据，");
        int sucessNum = 0;
        int failNum = 0;
        for (UnVoucherVolumeDto volumeData: volumeEntityList) {
            try {
                // call through the Spring bean so that each volume runs in its own transaction
                ReceiveUnVoucherVolumeFacade facade = SpringContextUtils.getBean(ReceiveUnVoucherVolumeFacade.class);
                facade.dealUnVoucherVolume(volumeData);
                sucessNum++;
            } catch (Exception e) {
                // The name is read only when the DTO has a volume entity, so a missing one does
                // not stop the rest of the batch.
                String name = volumeData.getVolumeEntity() == null ? null : volumeData.getVolumeEntity().getName();
                log.error("接受非凭证信息失败！档案名称：" + name, e);
                result.append("[").append(name).append("]");
                failNum++;
            }
        }
        if(failNum > 0){
            result.append(failNum).append("条接受失败，");
        }
        result.append(sucessNum).append("条接受成功");

        return sucessNum == 0 ? Either.left(result.toString()) : Either.right(result.toString());
    }

    @OqsTransactional
    @Override
    public void dealUnVoucherVolume(UnVoucherVolumeDto volumeData) {
        // The volume map passes through assemblyUserCenterInfo before it is converted back to a
        // VolumeEntity, so the entity saved below carries whatever that step adds.
        Map map = volumeData.getVolumeEntity().toOQSMap();
        commonService.assemblyUserCenterInfo(map);
        VolumeEntity volumeEntity = ToMapConverter.map2entity(map, VolumeEntity.class);
        List<ArchiveFileEntity> archiveFileEntities = volumeData.getList();
        // The file count is the size of the supplied list. A null list throws here, and the batch
        // loop records that as a failure for this volume.
        volumeEntity.setFileCount((long) archiveFileEntities.size());
        Optional<Long> volumeId = Optional.ofNullable(unVoucherVolumeService.unVoucherVolume(volumeEntity));
        // A null id from the save becomes a runtime exception. None of the files are saved, and
        // the batch counts this volume as failed.
        volumeId.orElseThrow(() -> ExceptionUtil.wrapRuntime("分册信息保存失败！"));
        volumeId.ifPresent(id -> {
            archiveFileEntities.forEach(archiveFileEntity -> {
                archiveFileEntity.setTenantId(volumeEntity.getTenantId());
                // Each file is tied to the volume through the returned id. Its entity type is the
                // volume archives type code, and its tenant is taken from the saved volume entity.
                archiveFileEntity.setEntityId(id);
                archiveFileEntity.setEntityType(ArchivesTypeEnum.VOLUME.getArchivesType().getCode());
                unVoucherVolumeService.archiveFileSave(archiveFileEntity);
            });
        });
    }
}
