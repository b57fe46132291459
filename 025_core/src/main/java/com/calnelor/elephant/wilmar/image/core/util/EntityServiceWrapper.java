/*
 * Decorates the injected EntityService for logging and failure monitoring. Most query and write
 * methods delegate, log the call with tenant, user and result through logger, and turn a Left
 * result into an UltramanException after warning has incremented ultramanCounter and sent an
 * optional alarm, so their callers normally see a Right or an exception. Updates, replaces and
 * deletes run inside retryExecute keyed by the record id. deleteOne also takes a snapshot of the
 * record first and, when enable-record-delete-log is true, stores that snapshot through
 * DataDeleteLogDao. The prepare and load methods pass straight through without logging.
 */
package com.calnelor.elephant.wilmar.image.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.repository.dao.DataDeleteLogDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.DataDeleteLogEntity;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.prometheus.client.Counter;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.apache.skywalking.apm.toolkit.trace.TraceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 对EntityService中的方法添加日志和异常监控
 */

@Component
public class EntityServiceWrapper implements EntityService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private ContextService contextService;

    @Autowired
    private EntityService entityService;


    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    @Autowired
    private Counter ultramanCounter;

    /**
     * Used only by deleteLog, and only when enableRecordDeleteLog is true.
     */
    @Autowired
    private DataDeleteLogDao dataUpdateLogDao;

    /**
     * Defaults to false when the property is absent, so no delete log rows are written unless the
     * property is set.
     */
    @Value("${enable-record-delete-log:false}")
    private boolean enableRecordDeleteLog;

    /**
     * A tenant id that is absent or cannot be parsed becomes null, and the Either's value or error
     * is serialized into the result field.
     */
    private void logger(String methodName, IEntityClass entityClass, Either either, Object... params) {
        Long tenantId = null;
        try {
            tenantId = Long.parseLong(contextService.get(ContextKeys.StringKeys.TENANTID_KEY));
        } catch (NumberFormatException e) {
            tenantId = null;
        }
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        String entityCode = null;
        if (entityClass != null) {
            entityCode = entityClass.code();
        }
        logger.info("method:{},entity:{},userName:{},userId:{},tenantId:{},params:【{}】,result:【{}】", methodName, entityCode, userName, userId, tenantId, JSON.toJSONString(params), JSON.toJSONString(either.map(data -> data).getOrElseGet(left -> left)));
    }

    /**
     * Increments the per-method counter. If an alarm service exists, it then sends the SkyWalking
     * trace id, the error, and the args extended with the env property, host IP and host name; a
     * failed host lookup just leaves the last two out.
     */
    private void warning(String methodName, Exception error, Object... args) {
        ultramanCounter.labels(methodName).inc();
        alarmService.ifPresent(service -> {
            List<Object> objs = new ArrayList<>(Arrays.asList(args));
            objs.add(System.getProperty("env"));
            try {
                InetAddress addr = InetAddress.getLocalHost();
                String ip = addr.getHostAddress();
                String hostName = addr.getHostName();
                objs.add(ip);
                objs.add(hostName);
            } catch (UnknownHostException e) {
            }
            service.createNotice(TraceContext.traceId(), error, methodName, objs.toArray());
        });
    }

    /**
     * prepare and both overloads of load and loadByCode are plain pass-throughs, with no logging
     * or alarm.
     */
    @Override
    public CompletionStage<OperationResult> prepare(IEntityClass entityClass) {
        return entityService.prepare(entityClass);
    }

    @Override
    public Optional<IEntityClass> load(String boId) {
        return entityService.load(boId);
    }

    @Override
    public Optional<IEntityClass> load(String boId, String version) {
        return entityService.load(boId, version);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String boCode) {
        return entityService.loadByCode(boCode);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String boCode, String version) {
        return entityService.loadByCode(boCode, version);
    }

    @Override
    public <T> Either<String, T> transactionalExecute(Callable<T> callable) {
        Either<String, T> either = entityService.transactionalExecute(callable);
        logger("transactionalExecute", null, either);
        // Any Left from the transaction is thrown, so a returned Either is always a Right.
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("transactionalExecute", e);
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Map<String, Object>> findOne(IEntityClass entityClass, long id) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass, id);
        logger("findOne", entityClass, either, id);
        // A Left containing 未查询到记录 is returned as a Left for a missing record. In deleteOne, that
        // Left makes get() throw, which leaves the snapshot empty.
        if (either.isLeft() && !either.getLeft().contains("未查询到记录")) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("findOne", e, entityClass.code(), id);
            throw e;
        }
        return either;
    }

    @Override
    public <T> Either<String, T> retryExecute(String key, Supplier<Either<String, T>> supplier) {
        Either<String, T> either = entityService.retryExecute(key, supplier);
        logger("retryExecute", null, either, key);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            // The supplier object itself is passed to the alarm as an argument.
            warning("retryExecute", e, key, supplier);
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Integer> deleteOne(IEntityClass entityClass, Long id) {

        // Tenant and user are read before the delete, so the delete log carries them even if the
        // delete fails.
        Long tenantId = null;
        try {
            tenantId = Long.parseLong(contextService.get(ContextKeys.StringKeys.TENANTID_KEY));
        } catch (NumberFormatException e) {
            tenantId = null;
        }
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        // 原始数据
        Map<String, Object> mapEither = new HashMap<>();

        try {
            // The snapshot goes through this wrapper's findOne, so it is logged too. A Left or a
            // thrown error leaves mapEither empty and only raises a findOne warning with no
            // arguments.
            Either<String, Map<String, Object>> oldEither = findOne(entityClass, id);
            mapEither.putAll(oldEither.get());
        } catch (Exception e) {
            warning("findOne", new RuntimeException("删除时查询失败!"));
        }

        // The delete runs inside retryExecute keyed by the id string, the same key that updateById
        // and replaceById use for that id.
        Either<String, Integer> either = entityService.retryExecute(String.valueOf(id), () -> {
            return entityService.deleteOne(entityClass, id);
        });
        // 插入删除日志
        // A failure writing the delete log is only logged, so it never hides the delete result.
        try {
            // This runs before the Left check below, so failed deletes are also recorded, with
            // isSuccess set to NO.
            deleteLog(entityClass, id, mapEither, either, tenantId ,
                    userId,userName);
        } catch (Exception e) {
            logger.error("插入异常", e);
        }


        logger("deleteOne", entityClass, either, id);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("deleteOne", e, entityClass.code(), id);
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Integer> updateById(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        // Retried under the id as its key, like deleteOne and replaceById.
        Either<String, Integer> either = entityService.retryExecute(String.valueOf(id), () -> {
            return entityService.updateById(entityClass, id, entity);
        });
        logger("updateById", entityClass, either, id, entity);
        if (either.isLeft()) {
            // A missing record is reported as Right(0), so callers see zero rows updated. This
            // check comes after logging, so the log still shows the original error, and no warning
            // is raised.
            if(either.getLeft().contains("No record found")){
                return  Either.right(0);
            }
            UltramanException e = new UltramanException(either.getLeft());
            warning("updateById", e, entityClass.code(), id, JSONObject.toJSONString(entity));
            throw e;
        }
        return either;
    }

    /**
     * Finds the matching rows, then updates each one by the id read from its id field and sums the
     * per-row counts. For example, three rows each returning 1 give Right(3), and an empty match
     * gives Right(0).
     */
    public Either<String, Integer> updateByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest, Map<String, Object> entity) {
        // Using System.nanoTime() as the key gives each call its own retry key instead of sharing
        // one with the per-id operations.
        Either<String, Integer> either = entityService.retryExecute(String.valueOf(System.nanoTime()), () -> {
            // Queries the underlying service directly, so the unable-to-find-data retry loop in
            // findByCondition does not apply. Only the rows returned for the request's page are
            // updated, and get() on a Left throws.
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(entityClass, queryRequest);
            return Either.right(tuple2Either.get()._2.stream().mapToInt(map -> {
                // The id is passed through String.valueOf and then parseLong, so it may arrive as
                // a number or a string; a null id becomes the text null and fails to parse.
                Long id = Long.parseLong(String.valueOf(map.get("id")));
                return entityService.updateById(entityClass, id, entity).get();
            }).sum());
        });

        logger("updateByCondition", entityClass, either, queryRequest,entity);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("updateByCondition", e, entityClass.code(), queryRequest, JSON.toJSONString(entity));
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Integer> replaceById(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        Either<String, Integer> either = entityService.retryExecute(String.valueOf(id), () -> {
            return entityService.replaceById(entityClass, id, entity);
        });
        logger("replaceById", entityClass, either, id, entity);
        // Uses the same retry key scheme as updateById, but makes no exception for No record
        // found: any Left is thrown.
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("replaceById", e, entityClass.code(), id, JSON.toJSONString(entity));
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass, queryRequest);
        // Only the first attempt is logged; retries are not.
        logger("findByCondition", entityClass, either, queryRequest);
        /**
         * 查询不到数据时，间隔100毫秒最多重试3次
         */
        if (either.isLeft()) {
            int count = 0;
            // count++ < 3 allows at most three retries 100 ms apart, so four calls in all: count
            // values 0, 1 and 2 pass, and 3 stops the loop. A Left with any other message is not
            // retried.
            while (either.isLeft() && either.getLeft().contains("unable to find data") && count++ < 3) {
                try {
                    Thread.sleep(100);
                }catch (InterruptedException e){
                    // An interrupted sleep is only logged, and the retry still runs.
                    logger.error("等待异常", e);
                }
                either = entityService.findByCondition(entityClass, queryRequest);
            }
        }
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("findByCondition", e, entityClass.code(), queryRequest);
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Tuple2<Integer, List<Record>>> findRecordsByCondition(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest) {
        Either<String, Tuple2<Integer, List<Record>>> either = entityService.findRecordsByCondition(entityClass, ids, queryRequest);
        logger("findRecordsByCondition", entityClass, either, ids, queryRequest);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("findRecordsByCondition", e, entityClass.code(), ids, queryRequest);
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByConditionWithIds(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest) {
        // For an empty ids list the delegate is never called. An empty Right is logged for the
        // record, then UltramanException is thrown without counter or alarm.
        if (ValidatorUtil.isEmpty(ids)) {
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = Either.right(new Tuple2(0, new ArrayList<>()));
            logger("findByConditionWithIds", entityClass, either, ids, queryRequest);
            throw new UltramanException("ids不能为空");
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass, ids, queryRequest);
        logger("findByConditionWithIds", entityClass, either, ids, queryRequest);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("findByConditionWithIds", e, entityClass.code(), ids, queryRequest);
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Long> create(IEntityClass entityClass, Map<String, Object> entity) {
        Either<String, Long> either = entityService.create(entityClass, entity);
        logger("create", entityClass, either, entity);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("create", e, entityClass.code(), JSON.toJSONString(entity));
            throw e;
        }
        return either;
    }

    @Override
    public Integer count(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        try {
            // Overwrites the caller's request to page 1 with page size 1 before counting, and the
            // change stays on the object that was passed in.
            queryRequest.setPageNo(1);
            queryRequest.setPageSize(1);
            Integer result = entityService.count(entityClass, queryRequest);
            logger("count", entityClass, Either.right(result), queryRequest);
            return result;
        } catch (Exception e) {
            // On failure the warning is sent first, then a Left holding the exception message is
            // logged, and the original exception is rethrown.
            warning("count", e, entityClass.code(), queryRequest);
            logger("count", entityClass, Either.left(e.getMessage()), queryRequest);
            throw e;
        }
    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId) {
        // loadSonByCode and getEntityClasss log nothing on success; only a thrown exception
        // triggers warning before it is rethrown.
        try {
            return entityService.loadSonByCode(boCode, tenantId);
        } catch (Exception e) {
            warning("loadSonByCode", e, boCode, tenantId);
            throw e;
        }
    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId, String version) {
        try {
            return entityService.loadSonByCode(boCode, tenantId, version);
        } catch (Exception e) {
            warning("loadSonByCode", e, boCode, tenantId, version);
            throw e;
        }
    }

    @Override
    public List<IEntityClass> getEntityClasss() {
        try {
            return entityService.getEntityClasss();
        } catch (Exception e) {
            warning("getEntityClasss", e);
            throw e;
        }
    }

    /**
     * 写入删除日志
     */
    private void deleteLog(IEntityClass entityClass, Long id, Map<String, Object> params,
                           Either<String, Integer> either, Long tenantId, Long userId, String userName) {

        // Disabled by default; in that case deleteOne still takes its snapshot, but nothing is
        // stored.
        if (!enableRecordDeleteLog) {
            return;
        }
        String entityCode = null;
        if (entityClass != null) {
            entityCode = entityClass.code();
        }
        DataDeleteLogEntity deleteLogEntity = new DataDeleteLogEntity();
        deleteLogEntity.setTenantId(tenantId);
        deleteLogEntity.setDataId(id);
        deleteLogEntity.setEntityCode(entityCode);
        // params holds the pre-delete snapshot as JSON; when the snapshot failed, it is the empty
        // map, serialized as {}.
        deleteLogEntity.setParams(JSON.toJSONString(params));
        deleteLogEntity.setOperateTime(new Date());
        deleteLogEntity.setUserId(userId);
        deleteLogEntity.setUserName(userName);
        // Success means a Right with a positive count: Right(1) is YES, while Right(0) or a Left
        // is NO.
        if(either.isRight() && either.get() > 0){
            deleteLogEntity.setIsSuccess(YesOrNoEnum.YES.getCode());
        }else{
            deleteLogEntity.setIsSuccess(YesOrNoEnum.NO.getCode());
        }
        dataUpdateLogDao.insertSelective(deleteLogEntity);

    }


}
