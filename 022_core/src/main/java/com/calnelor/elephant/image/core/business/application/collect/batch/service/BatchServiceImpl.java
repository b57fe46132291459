/*
 * Tracks batch jobs per user and per channel. Each batch is stored as a database row, and its live
 * state is mirrored in Redis through Redisson. insert writes the row, caches it in the creator's
 * map and appends its id to the channel's queue list. The incr/decr methods move per-batch total
 * and finished counters, and incrAndGetFinish calls update to mark the batch done once finished
 * reaches total. update and finish unwind the channel counter and list and then expire or delete
 * the cached data, which selectProcess reads to report queue rank and progress. The class also
 * maps tenants to channels, wires channel message senders and reads per-tenant flow switches.
 */
package com.calnelor.elephant.image.core.business.application.collect.batch.service;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.image.core.business.application.collect.batch.domain.BatchBean;
import com.calnelor.elephant.image.core.business.application.collect.batch.domain.BatchTaskBean;
import com.calnelor.elephant.image.core.business.application.collect.batch.domain.EnableFlowConfig;
import com.calnelor.elephant.image.core.business.application.collect.batch.domain.EnableFlowContext;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.persistence.AsyncTaskRepository;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.business.util.RedissonUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.elephant.image.core.repository.dao.BatchTaskDao;
import com.calnelor.elephant.image.core.repository.model.BatchTaskEntity;
import com.calnelor.elephant.image.core.repository.model.BatchTaskExample;
import com.calnelor.purchaser.bizratelimiter.model.Application;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.AsyncTask;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.purchaser.bizratelimiter.model.Channel;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xplatalarm.content.ExceptionNotice;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RList;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class BatchServiceImpl implements BatchService {

  private static final Logger log = LoggerFactory.getLogger(BatchServiceImpl.class);
  /**
   * Optional bean; when it is absent, setChannelCodeTenant skips every channel and no sender is
   * registered.
   */
  @Autowired(required = false)
  private Application application;
  @Autowired(required = false)
  private Optional<XplatExceptionAlarmService> alarmService;
  private final BatchTaskDao batchTaskDao;
  private final RedissonClient redissonClient;
  private final MQUtils mqUtils;
  private final ConfigService configService;

  @Autowired
  private AsyncTaskRepository asyncTaskRepository;
  @Autowired
  private PlainEntityServiceWrapper plainEntityService;

  /**
   * Seconds that a finished batch's cached entry and counters stay in Redis before expiring;
   * defaults to 600.
   */
  @Value("${image.enableFlow.finishBatchTask.holdTime:600}")
  private int waitTime;

  /**
   * Maps a channel code to a comma-separated list of tenant codes, bound from a SpEL map literal
   * that defaults to an empty map.
   */
  private Map<String, String> channelCodeTenant;

  @Value("#{${image.tenantFlow.channelCodeTenant:{}}}")
  public void setChannelCodeTenant(Map<String, String> channelCodeTenant) {
    this.channelCodeTenant = channelCodeTenant;

    // Register a queue sender and an exception listener for every configured channel plus "default"
    Set<String> channels = channelCodeTenant != null ? new HashSet<>(channelCodeTenant.keySet()) : new HashSet<>();
    channels.add("default");
    channels.forEach(channelCode -> {

      // This return only leaves the lambda, so the loop moves on to the next channel without
      // registering it.
      if (application == null) {
        return;
      }
      Channel channel = application.loadChannel(channelCode);
      if (channel == null) {
        throw new ElephantException(String.format("通道%s未注册", channelCode));
      }

      // Each outgoing request names its target queue in the "queueName" attribute, and the body
      // and properties are passed unchanged to a direct-exchange send.
      channel.register(request -> {
        Map attrs = request.getAttrs();
        String queueName = MapUtils.getString(attrs, "queueName");
        this.mqUtils.sendByDirectExchange(queueName, request.getBody(), request.getProperties());
      });

      // Failures reported by the channel become alarm notices only when an alarm service is
      // present; otherwise they are dropped.
      channel.listenException(throwable -> alarmService.ifPresent(alarmService -> {
        alarmService.createNotice(new ExceptionNotice(throwable));
      }));
    });
  }

  @Override
  public BatchBean selectProcess(Long createUserId) {
    try {
      // Builds a progress view of the user's cached batches, sorted oldest first by create time.
      RMapCache<Long, BatchTaskEntity> taskEntityRMap = redissonClient.getMapCache(String.format("image:batchTask:user:%s", createUserId));
      List<BatchTaskEntity> entities = new ArrayList<>(taskEntityRMap.values()).stream().sorted(Comparator.comparing(BatchTaskEntity::getCreateTime)).collect(Collectors.toList());
      // The channel comes from the first batch, in time order, that has a non-blank code; with
      // none, the empty string yields keys that end in ":".
      String channelCode = entities.stream().filter(entity -> StringUtils.isNotBlank(entity.getChannelCode())).map(BatchTaskEntity::getChannelCode).findFirst().orElse("");
      // 60 and 10 seconds are passed to RedissonUtils.get as fallbacks when a channel has no
      // stored averages.
      int channelBatchAverageTime = (Integer) RedissonUtils.get(redissonClient.getBucket(String.format("image:channel:batchAverageTime:%s", channelCode)).get(), 60);
      int channelTaskAverageTime = (Integer) RedissonUtils.get(redissonClient.getBucket(String.format("image:channel:taskAverageTime:%s", channelCode)).get(), 10);
      RList<Long> channelBatchList = redissonClient.getList(String.format("image:batchTask:channel:batchList:%s", channelCode));
      List<BatchTaskBean> taskBeans = entities.stream().map(entity -> {
        BatchTaskBean taskBean = new BatchTaskBean().setId(entity.getId())
                .setTaskCount(entity.getTaskCount())
                .setCreateUserName(entity.getCreateUserName())
                .setRank(channelBatchList.indexOf(entity.getId()) + 1)
                .setEstimated(channelBatchAverageTime, channelTaskAverageTime)
                .setBatchStatus(entity.getBatchStatus() != null ? entity.getBatchStatus() : 0);
        // Only status 1 batches get live counts; batches in any other status leave totals and
        // finished counts unset.
        if (new Integer(1).equals(entity.getBatchStatus())) {
          taskBean.setTotalRecCount(RedissonUtils.get(redissonClient.getAtomicLong(String.format("image:batchTask:user:count:%s", entity.getId())).get(), 0L).intValue())
                  .setFinishRecCount(RedissonUtils.get(redissonClient.getAtomicLong(String.format("image:batchTask:user:finishCount:%s", entity.getId())).get(), 0L).intValue());
        }
        return taskBean;
      }).collect(Collectors.toList());
      return new BatchBean().setBatchTasks(taskBeans)
              .setEstimated(channelBatchAverageTime, channelTaskAverageTime, 1);
    } catch (Exception e) {
      log.error("redis执行selectProcess异常", e);
    }
    return new BatchBean();
  }

  @Override
  public List<BatchTaskEntity> selectDoing() {
    BatchTaskExample example = new BatchTaskExample();
    // Status 0 and 1 are the open states. At most 500 rows are returned, lowest id first.
    example.createCriteria().andBatchStatusIn(Arrays.asList(0, 1));
    example.setOrderByClause("id asc");
    example.setLimit(500);
    return batchTaskDao.selectByExample(example);
  }

  @Override
  public List<BatchTaskEntity> selectFinish(String channelCode) {
    BatchTaskExample example = new BatchTaskExample();
    // Returns up to the 100 most recent finished (status 2) batches of one channel.
    example.createCriteria().andChannelCodeEqualTo(channelCode).andBatchStatusEqualTo(2);
    example.setOrderByClause("id desc");
    example.setLimit(100);
    return batchTaskDao.selectByExample(example);
  }

  @Override
  public boolean setBatchAverageTime(String channelCode, int batchSeconds, int taskSeconds) {
    try {
      log.info("设置通道【{}】批次平均耗时：{}秒，任务平均耗时：{}秒", channelCode, batchSeconds, taskSeconds);
      // These buckets are the averages that selectProcess reads. They are stored without expiry.
      redissonClient.getBucket(String.format("image:channel:batchAverageTime:%s", channelCode)).set(batchSeconds);
      redissonClient.getBucket(String.format("image:channel:taskAverageTime:%s", channelCode)).set(taskSeconds);
      LogContext.setLogPoint(String.format("setBatchAverageTime:batchSeconds:%s", channelCode), batchSeconds);
      LogContext.setLogPoint(String.format("setBatchAverageTime:taskSeconds:%s", channelCode), taskSeconds);
      return true;
    } catch (Exception e) {
      log.error("redis执行exists异常", e);
    }
    return false;
  }

  /**
   * A batch counts as existing only while it is in its creator's cache map. A non-numeric batchNo
   * throws in Long.valueOf, is caught, and yields false.
   */
  private boolean exists(Long createUserId, String batchNo) {
    try {
      return redissonClient.getMapCache(String.format("image:batchTask:user:%s", createUserId)).containsKey(Long.valueOf(batchNo));
    } catch (Exception e) {
      log.error("redis执行exists异常", e);
    }
    return false;
  }

  @Override
  public Long incrAndGetTotal(Long createUserId, String batchNo) {
    // Counters are touched only for batches still cached. Missing batches and Redis failures both
    // return 0, so callers cannot tell either case from a real count of 0.
    if (!exists(createUserId, batchNo)) {
      log.info("用户【{}】批次【{}】不存在", createUserId, batchNo);
      return 0L;
    }
    try {
      // The total counter key is per batch id, not per user, so counts for a batch are shared
      // whatever createUserId is passed.
      Long value = redissonClient.getAtomicLong(String.format("image:batchTask:user:count:%s", batchNo)).incrementAndGet();
      log.info("用户【{}】批次【{}】增加后批次总数:{}", createUserId, batchNo, value);
      LogContext.setLogPoint(String.format("incrAndGetTotal:%s:%s:%s", createUserId, batchNo, value), value);
      return value;
    } catch (Exception e) {
      log.error("redis执行incrAndGetTotal异常", e);
    }
    return 0L;
  }

  @Override
  public Long decrAndGetTotal(Long createUserId, String batchNo) {
    // Same guard as incrAndGetTotal. Decrementing can take the total to zero or below.
    if (!exists(createUserId, batchNo)) {
      log.info("用户【{}】批次【{}】不存在", createUserId, batchNo);
      return 0L;
    }
    try {
      Long value = redissonClient.getAtomicLong(String.format("image:batchTask:user:count:%s", batchNo)).decrementAndGet();
      log.info("用户【{}】批次【{}】减少后批次总数:{}", createUserId, batchNo, value);
      LogContext.setLogPoint(String.format("decrAndGetTotal:%s:%s:%s", createUserId, batchNo, value), value);
      return value;
    } catch (Exception e) {
      log.error("redis执行decrAndGetTotal异常", e);
    }
    return 0L;
  }

  @Override
  public Long incrAndGetFinish(Long createUserId, String batchNo) {
    if (!exists(createUserId, batchNo)) {
      log.info("用户【{}】批次【{}】不存在", createUserId, batchNo);
      return 0L;
    }
    try {
      long finishCount = redissonClient.getAtomicLong(String.format("image:batchTask:user:finishCount:%s", batchNo)).incrementAndGet();
      // A missing total counter reads as 0, so the first finished task would already satisfy the
      // completion check below.
      long totalCount = redissonClient.getAtomicLong(String.format("image:batchTask:user:count:%s", batchNo)).get();
      log.info("用户【{}】批次【{}】增加后批次完成数:{},批次总数:{}", createUserId, batchNo, finishCount, totalCount);
      LogContext.setLogPoint(String.format("decrAndGetTotal:%s:%s:%s:%s", createUserId, batchNo, finishCount, totalCount), finishCount);
      // Completion check. With total 5, the fifth increment makes finish 5, and 5 <= 5 marks the
      // batch done.
      if (totalCount <= finishCount) {
        BatchTaskEntity update = new BatchTaskEntity();
        update.setId(Long.valueOf(batchNo));
        update.setFinishTime(new Date());
        update.setBatchStatus(2);
        // Stores the Redis total as the batch's final task count, narrowed to int.
        update.setTaskCount((int) totalCount);
        // Goes through update so the status-2 cache cleanup (TTL, channel list, counter expiry)
        // runs along with the database write.
        this.update(update);
      }
      return finishCount;
    } catch (Exception e) {
      log.error("redis执行decrAndGetTotal异常", e);
    }
    return 0L;
  }

  @Override
  public Long decrAndGetFinish(Long createUserId, String batchNo) {
    if (!exists(createUserId, batchNo)) {
      log.info("用户【{}】批次【{}】不存在", createUserId, batchNo);
      return 0L;
    }
    try {
      Long value = redissonClient.getAtomicLong(String.format("image:batchTask:user:finishCount:%s", batchNo)).decrementAndGet();
      log.info("用户【{}】批次【{}】减少后批次完成数:{}", createUserId, batchNo, value);
      LogContext.setLogPoint(String.format("decrAndGetTotal:%s:%s:%s", createUserId, batchNo, value), value);
      return value;
    } catch (Exception e) {
      log.error("redis执行decrAndGetFinish异常", e);
    }
    return 0L;
  }

  @Override
  public void cleanCache() {
    try {
      // Matches every key under this prefix: user maps, per-batch counters and channel totals and
      // lists alike.
      long deleteCount = redissonClient.getKeys().deleteByPattern(String.format("image:batchTask:*"));
      log.info("清理批次任务所有用户缓存：{}条", deleteCount);
    } catch (Exception e) {
      log.error("redis执行cleanCache异常", e);
    }
  }

  @Override
  public Long insert(BatchTaskEntity entity) {
    // The database row is written first and is not rolled back if the Redis steps below fail, in
    // which case 0 is returned.
    entity.setUpdateTime(new Date());
    batchTaskDao.insertSelective(entity);
    try {
      // Uses the id present on the entity after insertSelective, so the cache, the channel list
      // and the return value all depend on it being set there.
      redissonClient.getMapCache(String.format("image:batchTask:user:%s", entity.getCreateUserId())).put(entity.getId(), entity);
      redissonClient.getAtomicLong(String.format("image:batchTask:channel:batchTotal:%s", entity.getChannelCode())).incrementAndGet();
      // Appending gives the batch its queue position, which selectProcess reports as rank.
      redissonClient.getList(String.format("image:batchTask:channel:batchList:%s", entity.getChannelCode())).add(entity.getId());
      return entity.getId();
    } catch (Exception e) {
      log.error("redis执行insert异常", e);
    }
    return 0L;
  }

  @Override
  public Integer update(BatchTaskEntity entity) {
    if (entity.getId() == null) {
      return 0;
    }
    // The stored row, not the incoming entity, supplies user and channel for the cache keys, since
    // the incoming entity may carry only id and status.
    BatchTaskEntity data = batchTaskDao.selectByPrimaryKey(entity.getId());
    if (data == null) {
      return 0;
    }
    try {
      // Moving to status 1 updates the cached copy in place. A batch that is no longer cached is
      // left uncached.
      if (Objects.equals(entity.getBatchStatus(), 1)) {
        log.info("用户【{}】批次【{}】更新缓存", data.getCreateUserId(), data.getId());
        RMapCache<Long, BatchTaskEntity> batchTaskUserMap = redissonClient.getMapCache(String.format("image:batchTask:user:%s", data.getCreateUserId()));
        BatchTaskEntity taskEntity = batchTaskUserMap.get(data.getId());
        if (taskEntity != null) {
          taskEntity.setBatchStatus(1);
          batchTaskUserMap.put(data.getId(), taskEntity);
        }
      } else if (Objects.equals(entity.getBatchStatus(), 2)) {
        log.info("用户【{}】批次【{}】清理缓存", data.getCreateUserId(), data.getId());
        LogContext.setLogPoint(String.format("update:%s:%s", data.getCreateUserId(), data.getId()), "update");
        RMapCache<Long, BatchTaskEntity> batchTaskUserMap = redissonClient.getMapCache(String.format("image:batchTask:user:%s", data.getCreateUserId()));
        BatchTaskEntity taskEntity = batchTaskUserMap.get(data.getId());
        if (taskEntity != null) {
          taskEntity.setBatchStatus(2);
          // A finished batch stays visible in the user's map for waitTime seconds instead of
          // vanishing at once.
          batchTaskUserMap.put(data.getId(), taskEntity, waitTime, TimeUnit.SECONDS);
        }
        redissonClient.getAtomicLong(String.format("image:batchTask:channel:batchTotal:%s", data.getChannelCode())).decrementAndGet();
        // The id is a boxed Long, so this calls remove(Object) and drops the matching element
        // rather than an index.
        redissonClient.getList(String.format("image:batchTask:channel:batchList:%s", data.getChannelCode())).remove(data.getId());

        // Counters are given the same lifetime as the cached entry so progress reads agree until
        // both expire.
        redissonClient.getAtomicLong(String.format("image:batchTask:user:count:%s", data.getId())).expire(Instant.now().plusSeconds(waitTime));
        redissonClient.getAtomicLong(String.format("image:batchTask:user:finishCount:%s", data.getId())).expire(Instant.now().plusSeconds(waitTime));
      }
    } catch (Exception e) {
      log.error("redis执行update异常", e);
      // On Redis failure the database update is skipped, so row and cache keep their previous
      // status.
      return 0;
    }
    entity.setUpdateTime(new Date());
    // Only non-null fields of the entity are written.
    return batchTaskDao.updateByPrimaryKeySelective(entity);
  }

  @Override
  public AsyncTask create(IAuthorizedUser user, String taskType, int totalNum, String name, String asyncCode) {
    // The task is tagged with the channel resolved from the user's tenant.
    return asyncTaskRepository.insert(user, name, taskType, totalNum, getChannelCode(user.getTenantCode()), asyncCode);
  }

  @Override
  public boolean hasAsyncTask(String asyncCode, long userId, String taskType) {
    // A match needs the code, the creating user and the task type (stored in the "mq" field) all
    // equal.
    ConditionQueryRequest request = new RequestBuilder()
            .field("task_no", ConditionOp.eq, asyncCode)
            .field("create_user_id", ConditionOp.eq, userId)
            .field("mq", ConditionOp.eq, taskType)
            .build();
    return plainEntityService.count("asyncTask", request) > 0;
  }

  /**
   * The listener hands in the tenant code and the task id; the task record is deleted.
   */
  @Override
  public void finishAsyncTask(String tenantCode, long asyncTaskId) {
    asyncTaskRepository.finishTask(tenantCode, asyncTaskId);
  }

  @Override
  public Integer finish(Long id) {
    // Unlike update, finish removes the cache entry and counters at once instead of letting them
    // expire.
    if (id == null) {
      return 0;
    }
    BatchTaskEntity data = batchTaskDao.selectByPrimaryKey(id);
    if (data == null) {
      return 0;
    }
    try {
      log.info("用户【{}】批次【{}】删除缓存", data.getCreateUserId(), data.getId());
      LogContext.setLogPoint(String.format("update:%s:%s", data.getCreateUserId(), data.getId()), "finish");
      redissonClient.getMapCache(String.format("image:batchTask:user:%s", data.getCreateUserId())).remove(id);
      redissonClient.getAtomicLong(String.format("image:batchTask:channel:batchTotal:%s", data.getChannelCode())).decrementAndGet();
      redissonClient.getList(String.format("image:batchTask:channel:batchList:%s", data.getChannelCode())).remove(data.getId());

      redissonClient.getAtomicLong(String.format("image:batchTask:user:count:%s", id)).delete();
      redissonClient.getAtomicLong(String.format("image:batchTask:user:finishCount:%s", id)).delete();
    } catch (Exception e) {
      log.error("redis执行delete异常", e);
      return 0;
    }
    // The row is written only when it is not already status 2. An already finished batch still
    // returns 1 after its cache is cleared.
    if (!new Integer(2).equals(data.getBatchStatus())) {
      BatchTaskEntity update = new BatchTaskEntity();
      update.setId(id);
      update.setFinishTime(new Date());
      update.setBatchStatus(2);
      update.setUpdateTime(new Date());
      return batchTaskDao.updateByPrimaryKeySelective(update);
    }
    return 1;
  }

  @Override
  public String getChannelCode(String tenantCode) {
    // With no mapping configured every tenant goes to "default".
    if (MapUtils.isEmpty(channelCodeTenant)) {
      return "default";
    }
    return channelCodeTenant.entrySet().stream()
            .filter(entry -> Arrays.asList(StringUtils.split(entry.getValue(), ",")).contains(tenantCode))
            .map(Map.Entry::getKey)
            .findFirst().orElse("default");
  }

  @Override
  public boolean enable(EnableFlowContext context) {
    // A tenant with no stored config falls back to a fresh EnableFlowConfig, so its defaults
    // decide the result.
    EnableFlowConfig config = Optional.ofNullable(configService.selectDictObj(context.getTenantId(), DictEnum.ENABLE_FLOW_CONFIG.getCode(), EnableFlowConfig.class)).orElse(new EnableFlowConfig());
    if (!config.isEnable()) {
      return false;
    }
    // A non-empty user list acts as an allowlist, while an empty or absent list enables the flow
    // for every user of the tenant.
    if (CollectionUtils.isNotEmpty(config.getUserIds())) {
      if (config.getUserIds().contains(context.getUserId())) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean sendEnableFlow(EnableFlowContext context) {
    // Reads the same per-tenant config as enable but only reports the send switch, ignoring the
    // user list.
    EnableFlowConfig config = Optional.ofNullable(configService.selectDictObj(context.getTenantId(), DictEnum.ENABLE_FLOW_CONFIG.getCode(), EnableFlowConfig.class)).orElse(new EnableFlowConfig());
    return config.isEnableSendFlow();
  }

  /**
   * The four final collaborators come in through the constructor. The remaining dependencies are
   * injected into fields.
   */
  public BatchServiceImpl(BatchTaskDao batchTaskDao, RedissonClient redissonClient, MQUtils mqUtils, ConfigService configService) {
    this.batchTaskDao = batchTaskDao;
    this.redissonClient = redissonClient;
    this.mqUtils = mqUtils;
    this.configService = configService;
  }
}
