/*
 * Stores file transform retry records through the DAO and computes retry times from tenant
 * configuration. The two list queries pick records by retry time and retry status, and each
 * returns at most 100 rows per call, so callers poll repeatedly to drain larger backlogs. nextTime
 * reads the tenant's transform type config from ImageFileService and returns null in every case
 * where no retry applies. Apart from the injected DAO and service, the class holds no state
 * between calls.
 */
package com.calnelor.elephant.image.core.business.application.collect.transform.service.impl;

import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformRetry;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.transform.service.FileTransformRetryService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.repository.dao.FileTransformRetryDao;
import com.calnelor.elephant.image.core.repository.model.FileTransformRetryEntity;
import com.calnelor.elephant.image.core.repository.model.FileTransformRetryExample;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class FileTransformRetryServiceImpl implements FileTransformRetryService {
    private final FileTransformRetryDao fileTransformRetryDao;
    private final ImageFileService imageFileService;

    /**
     * 查询需要重试的数据
     * @return
     */
    @Override
    public List<FileTransformRetryEntity> selectNeedRetryList() {
        FileTransformRetryExample example = new FileTransformRetryExample();
        // The window is (now minus one day, now], so records whose retry time passed more than a
        // day ago are not picked up again here.
        example.createCriteria().andRetryTimeGreaterThan(DateUtils.addDays(new Date(), -1))
                .andRetryTimeLessThanOrEqualTo(new Date()).andRetryStatusEqualTo(0);
        // This caps each poll at 100 rows; the remaining rows are returned by later calls.
        example.setLimit(100);

        return this.fileTransformRetryDao.selectByExample(example);
    }

    /**
     * 查询需要清理的数据
     * @return
     */
    @Override
    public List<FileTransformRetryEntity> selectNeedCleanList() {
        FileTransformRetryExample example = new FileTransformRetryExample();
        // This selects status 1 records whose retry time is more than two days old, a window that
        // does not overlap the retry query's one-day window.
        example.createCriteria().andRetryTimeLessThan(DateUtils.addDays(new Date(), -2)).andRetryStatusEqualTo(1);
        example.setLimit(100);

        return this.fileTransformRetryDao.selectByExample(example);
    }

    /**
     * 根据文件id查找
     * @param fileId
     * @return
     */
    @Override
    public FileTransformRetryEntity selectByFileId(Long fileId) {
        FileTransformRetryExample example = new FileTransformRetryExample();
        example.createCriteria().andFileIdEqualTo(fileId);

        // A file is looked up by fileId alone, so this expects at most one retry record per file.
        return this.fileTransformRetryDao.selectOneByExample(example);
    }

    /**
     * 创建
     * @param retryEntity
     * @return
     */
    @Override
    public int create(FileTransformRetryEntity retryEntity) {
        return fileTransformRetryDao.insertSelective(retryEntity);
    }

    /**
     * 更新
     * @param retryEntity
     * @return
     */
    @Override
    public Integer update(FileTransformRetryEntity retryEntity) {
        return fileTransformRetryDao.updateByPrimaryKeySelective(retryEntity);
    }

    /**
     * 移除
     * @param retryId
     * @return
     */
    @Override
    public Integer delete(Long retryId) {
        // Deletion is logged by id before the row is removed, and the affected row count is
        // returned.
        log.info("FileTransformRetryService delete, retryId:{} ", retryId);
        return fileTransformRetryDao.deleteByPrimaryKey(retryId);
    }

    /**
     * 计算下次重试时间
     * @param tenantId
     * @param transformScene
     * @param retryCount
     * @return
     */
    @Override
    public Date nextTime(Long tenantId, String transformScene, int retryCount) {
        // A blank scene cannot match a config entry, so it returns null without loading the tenant
        // config.
        if(StringUtils.isBlank(transformScene)) {
            return null;
        }
        FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(tenantId);
        // A null config, an empty retry map, or no entry for this scene all fall through to the
        // final null.
        if(fileTransformTypeConfig != null && !MapUtils.isEmpty(fileTransformTypeConfig.getFileRetry()) &&
            fileTransformTypeConfig.getFileRetry().get(transformScene) != null) {
            FileTransformRetry transformRetry = fileTransformTypeConfig.getFileRetry().get(transformScene);
            FileTransformRetry.RetryType retryType = FileTransformRetry.RetryType.fromCode(transformRetry.getRetryType());
            // An unknown retry type code yields null, meaning no retry is scheduled.
            if(retryType == null) {
                return null;
            }
            // 判断是否需要重试
            if(transformRetry.getMaxRetryCount() != -1 && retryCount >= transformRetry.getMaxRetryCount()) {
                return null;
            }

            // The retry type computes the actual date from the attempt count and the configured
            // interval in seconds.
            return retryType.nextTime(retryCount, transformRetry.getRetryIntervalSecond());
        }
        return null;
    }
}
