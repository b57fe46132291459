/*
 * Manages non-voucher archive volumes. It builds daily volume numbers from a Redis counter and
 * creates volumes once their date range passes an overlap check for the same company and archive
 * type. It moves batches of volumes between status codes _10 and _11 for submit and withdraw. Each
 * volume write is followed by an approval operate log built by VolumeApproval; a failure there is
 * only logged, so the volume change already made stays. It also saves archive file records stamped
 * with a creation time and lists a volume's files as DTOs.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.calnelor.elephant.archives.core.business.convert.Converter;
import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.VolumeOperateLogEnums;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VolumeApproval;
import com.calnelor.elephant.archives.core.business.management.context.repository.ApprovalOperateLogRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveFileRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.SystemConfigRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.UnVoucherVolumeService;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveFileDto;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.dict.MaterialSituation;
import com.calnelor.elephantarchives.dict.VolumeStorageStatus;
import com.calnelor.elephantarchives.entity.ApprovalOperateLog;

import io.vavr.control.Either;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@SuppressWarnings("unchecked")
@Service
public class UnVoucherVolumeServiceImpl extends AbstractArchiveService implements UnVoucherVolumeService {
    private static final Logger log = LoggerFactory.getLogger(UnVoucherVolumeServiceImpl.class);

    private final RedisService redisService;
    private final VolumeRepository volumeRepository;
    private final ArchiveFileRepository archiveFileRepository;
    private final ApprovalOperateLogRepository approvalOperateLogRepository;
    private final SystemConfigRepository systemConfigRepository;
    private final Converter converter;

    @Override
    protected ArchivesTypeEnum typeEnum() {
        return ArchivesTypeEnum.UN_VOUCHER;
    }

    /**
     * Returns the incoming map unchanged, so this archive type applies no extra business
     * filtering.
     */
    @Override
    public Map<String, Object> archivesBusinessFilter(Map<String, Object> archiveMap) {
        return archiveMap;
    }

    @Override
    public String unVoucherVolumeNoRule() {
        // BASIC_ISO_DATE yields an eight-digit yyyyMMdd string, so the Redis key, and with it the
        // counter, changes each calendar day.
        String time = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String key = "FC" + time;
        // The counter value from redisService is appended straight after the prefix and date, with
        // no padding done here.
        return key + redisService.getIncrementNumDays(key, 7);
    }

    @Override
    public Long unVoucherVolume(VolumeEntity volumeEntity) {
        // The overlap check runs first and throws BusinessException on any clash, so a rejected
        // range leaves neither a volume row nor a log entry. Start and end dates are passed as
        // epoch milliseconds via DateUtil.
        checkDatePeriod(volumeEntity.getCompanyId(), volumeEntity.getConfigArchiveTypeNo(), DateUtil.asTimeMils(volumeEntity.getStartDate()), DateUtil.asTimeMils(volumeEntity.getEndDate()));
        volumeEntity.setCollectTime(DateUtil.asLocalDateTime(new Date()));
        // A new volume starts in status _10, the same code that unVoucherVolumeBack restores, with
        // material situation _0.
        volumeEntity.setStatus(VolumeStorageStatus._10.getCode());
        volumeEntity.setVolumeTime(DateUtil.asLocalDateTime(new Date()));
        volumeEntity.setMaterialSituation(MaterialSituation._0.getCode());
        Long volumeId = volumeRepository.insertVolume(volumeEntity);
        // Logging is isolated in its own try block so that a log failure does not propagate; the
        // inserted volume and its id are still returned.
        try {
            ApprovalOperateLog operateLog = VolumeApproval.buildOperatorLog(volumeEntity, VolumeOperateLogEnums.VOLUME_COLLECT);
            approvalOperateLogRepository.insertLog(operateLog);
        } catch (Exception e) {
            log.error("保存非凭证分册操作日志失败！", e);
        }
        return volumeId;
    }

    /**
     * 校验日期不可以重合
     */
    private void checkDatePeriod(Long companyId, String archiveType, Long startDate, Long endDate) {
        // Runs four repository queries in turn and throws on the first non-empty result. The
        // first, second and fourth checks use the end-time message; only the third uses the
        // start-time message.
        final String oops = "结束时间存在重合！";
        List<Map<String, Object>> startList = volumeRepository.queryUnVoucherByOrgIdTypeStartPeriod(companyId, archiveType, startDate, endDate);
        if (CollectionUtils.isNotEmpty(startList)) {
            throw new BusinessException(oops);
        }

        List<Map<String, Object>> endList = volumeRepository.queryUnVoucherByOrgIdTypeEndPeriod(companyId, archiveType, startDate, endDate);
        if (CollectionUtils.isNotEmpty(endList)) {
            throw new BusinessException(oops);
        }

        final String startOops = "起始时间存在重合！";
        // The same single-date query is reused for both the start date and the end date, checking
        // each point against stored periods.
        List<Map<String, Object>> oldStart = volumeRepository.queryUnVoucherByOrgIdTypePeriod(companyId, archiveType, startDate);
        if (CollectionUtils.isNotEmpty(oldStart)) {
            throw new BusinessException(startOops);
        }

        List<Map<String, Object>> oldEnd = volumeRepository.queryUnVoucherByOrgIdTypePeriod(companyId, archiveType, endDate);
        if (CollectionUtils.isNotEmpty(oldEnd)) {
            throw new BusinessException(oops);
        }
    }

    @Override
    public String unVoucherVolumeSubmit(List<Long> ids) {
        // Loads the volumes as maps and converts them to entities. An empty lookup throws rather
        // than returning a message.
        List<Map<String, Object>> volumeList = volumeRepository.findVolumeInfoByIds(ids);
        if (CollectionUtils.isEmpty(volumeList)) {
            throw new BusinessException("未查到非凭证类分册信息！");
        }
        List<VolumeEntity> list = volumeList.stream().map(
                volumeMap -> ToMapConverter.map2entity(volumeMap, VolumeEntity.class)).collect(Collectors.toList());
        StringBuilder error = new StringBuilder();
        // Volume numbers of every volume already in status _11 are concatenated without
        // separators. If any exist, the whole batch is rejected before a single update is made.
        list.stream().filter(volume -> VolumeStorageStatus._11.getCode().equals(volume.getStatus())).forEach(volume -> error.append(volume.getVolumeNo()));
        if (StringUtils.isNotBlank(error.toString())) {
            error.append(",存在已提交记录！");
            throw new BusinessException(error.toString());
        }
        list.forEach(volume -> {
            // A fresh entity carrying only the id and the new status is sent to updateVolume,
            // rather than the loaded volume.
            VolumeEntity entity = new VolumeEntity();
            try {
                entity.setId(volume.getId());
                entity.setStatus(VolumeStorageStatus._11.getCode());
                volumeRepository.updateVolume(entity);
            } catch (Exception e) {
                log.error("更新失败！", e);
                // An update failure does not stop the loop: the id is recorded as "{id}," and the
                // log insert is still attempted for that volume.
                error.append("{").append(volume.getId()).append("},");
            }
            try {
                // The log is built from the partial entity, which holds only the id and status,
                // not from the loaded volume data.
                ApprovalOperateLog operateLog = VolumeApproval.buildOperatorLog(entity, VolumeOperateLogEnums.VOLUME_SUBMIT);
                approvalOperateLogRepository.insertLog(operateLog);
            } catch (Exception e) {
                log.error("保存非凭证分册操作日志失败！", e);
            }
        });
        // The builder doubles as the result. With no failures it holds only the success text. If
        // ids 5 and 9 failed, the result is "{5},{9},提交失败！".
        if (StringUtils.isNotBlank(error.toString())) {
            error.append("提交失败！");
        } else {
            error.append("提交成功！");
        }

        return error.toString();
    }

    @Override
    public String unVoucherVolumeBack(List<Long> ids) {
        List<Map<String, Object>> volumeList = volumeRepository.findVolumeInfoByIds(ids);
        if (CollectionUtils.isEmpty(volumeList)) {
            throw new BusinessException("未查到非凭证类分册信息！");
        }
        List<VolumeEntity> list = volumeList.stream().map(
                volumeMap -> ToMapConverter.map2entity(volumeMap, VolumeEntity.class)).collect(Collectors.toList());
        StringBuilder error = new StringBuilder();
        // Rejects a volume only when it is in status _11 and its approval status is CHECKING or
        // CHECKED. Volumes already in _10 pass the check and are set to _10 again.
        list.stream().filter(
                volume -> VolumeStorageStatus._11.getCode().equals(volume.getStatus()) && (ExamineStatus.CHECKING.getCode()
                        .equals(volume.getApprovalStatus()) || ExamineStatus.CHECKED.getCode().equals(volume.getApprovalStatus())))
                .forEach(volume -> error.append(volume.getVolumeNo()));
        if (StringUtils.isNotBlank(error.toString())) {
            error.append(",存在未提交或归档中记录！");
            throw new BusinessException(error.toString());
        }
        list.forEach(volume -> {
            // As in submit, only the id and target status are sent to updateVolume, and failures
            // are collected as "{id}," while the loop continues.
            VolumeEntity entity = new VolumeEntity();
            try {
                entity.setId(volume.getId());
                entity.setStatus(VolumeStorageStatus._10.getCode());
                volumeRepository.updateVolume(entity);
            } catch (Exception e) {
                log.error("更新失败！", e);
                error.append("{").append(volume.getId()).append("},");
            }
            try {
                ApprovalOperateLog operateLog = VolumeApproval.buildOperatorLog(entity, VolumeOperateLogEnums.VOLUME_BACK);
                approvalOperateLogRepository.insertLog(operateLog);
            } catch (Exception e) {
                log.error("保存非凭证分册操作日志失败！", e);
            }
        });
        // The result is either the failed ids followed by the failure text, or the success text
        // alone.
        if (StringUtils.isNotBlank(error.toString())) {
            error.append("退回失败！");
        } else {
            error.append("退回成功！");
        }

        return error.toString();
    }

    @Override
    public Either<String, Long> archiveFileSave(ArchiveFileEntity archiveFileEntity) {
        // Stamps the creation time here and returns the repository's Either unchanged, so the
        // caller must handle both the left and right outcomes.
        LocalDateTime now = DateUtil.asLocalDateTime(new Date());
        archiveFileEntity.setCreateTime(now);
        return archiveFileRepository.createArchiveFile(archiveFileEntity);
    }

    @Override
    public List<ArchiveFileDto> queryArchiveFileInfo(Long volumeId) {
        // Repository rows are mapped to entities and then converted one by one to DTOs, keeping
        // the repository's order.
        List<ArchiveFileEntity> list = ToMapConverter.map2entity(archiveFileRepository.queryArchiveFileList(volumeId), ArchiveFileEntity.class);
        List<ArchiveFileDto> retList = new ArrayList<>();
        list.forEach(entity -> retList.add(converter.to(entity)));
        return retList;
    }

    /**
     * All collaborators are supplied through this constructor for Spring injection and are held in
     * final fields.
     */
    public UnVoucherVolumeServiceImpl(RedisService redisService, VolumeRepository volumeRepository, ArchiveFileRepository archiveFileRepository, ApprovalOperateLogRepository approvalOperateLogRepository, SystemConfigRepository systemConfigRepository, Converter converter) {
        this.redisService = redisService;
        this.volumeRepository = volumeRepository;
        this.archiveFileRepository = archiveFileRepository;
        this.approvalOperateLogRepository = approvalOperateLogRepository;
        this.systemConfigRepository = systemConfigRepository;
        this.converter = converter;
    }
}
