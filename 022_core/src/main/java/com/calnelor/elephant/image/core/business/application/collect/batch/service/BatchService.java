package com.calnelor.elephant.image.core.business.application.collect.batch.service;

import com.calnelor.elephant.image.core.business.application.collect.batch.domain.BatchBean;
import com.calnelor.elephant.image.core.business.application.collect.batch.domain.EnableFlowContext;
import com.calnelor.elephant.image.core.repository.model.BatchTaskEntity;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.AsyncTask;

import java.util.List;

/**
 * Batch bookkeeping for collect tasks: switch state, running and finished batches, per-batch total
 * and finish counters, and the async tasks that track them.
 */
public interface BatchService {
    /**
     * 当前批次的批量处理开关是否有效
     * @param taskId
     * @return
     */
    BatchBean selectProcess(Long taskId);

    /**
     * 查询进行中的批次
     * @return
     */
    List<BatchTaskEntity> selectDoing();

    /**
     * Only the interface is shown here, so how taskType filters the finished batches is left to
     * the implementation.
     */
    List<BatchTaskEntity> selectFinish(String taskType);

    /**
     * 更新平均处理时长
     * @param batchNo
     * @param index
     * @param learnTime
     * @return
     */
    boolean setBatchAverageTime(String batchNo, int index, int learnTime);

    /**
     * 批次总数增加1
     * @param tenantId
     * @param batchNo
     * @return
     */
    Long incrAndGetTotal(Long tenantId, String batchNo);

    /**
     * 批次总数减少1
     * @param tenantId
     * @param batchNo
     * @return
     */
    Long decrAndGetTotal(Long tenantId, String batchNo);

    /**
     * 批次完成数增加1
     * @param tenantId
     * @param batchNo
     * @return
     */
    Long incrAndGetFinish(Long tenantId, String batchNo);

    /**
     * 批次完成数减少1
     * @param tenantId
     * @param batchNo
     * @return
     */
    Long decrAndGetFinish(Long tenantId, String batchNo);

    void cleanCache();

    Long insert(BatchTaskEntity batchTaskEntity);

    AsyncTask create(IAuthorizedUser user, String taskType, int totalNum, String name, String asyncCode);

    /**
     * 异步任务是否存在
     * @param asyncCode
     * @param userId
     * @param taskType
     * @return
     */
    boolean hasAsyncTask(String asyncCode, long userId, String taskType);

    Integer update(BatchTaskEntity batchTaskEntity);

    /**
     * Takes the tenant id as well as the async code, so one code is looked up per tenant.
     */
    void finishAsyncTask(String asyncCode, long tenantId);

    Integer finish(Long taskId);

    String getChannelCode(String taskId);

    /**
     * 批量处理-开启流程
     */
    boolean enable(EnableFlowContext context);

    /**
     * 发送开启信号
     */
    boolean sendEnableFlow(EnableFlowContext context);
}
