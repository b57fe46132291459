/*
 * Wraps an injected EntityService so each entity call is routed, timed, logged and, on failure,
 * raised as an exception. Many query and write methods first ask RepositoryFacade whether the
 * entity class uses the new repository. If it does, they call UltramanDataStoreFacadeWrapper
 * directly, with no timing. Otherwise they call the delegate, pass the elapsed time and result to
 * logger, and turn a Left into an UltramanException that goes through warning (failure counter
 * plus optional alarm notice) and is thrown. Create and update paths first write the current user
 * from ContextService into the caller's own entity map.
 */
package com.calnelor.elephant.image.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.domain.repository.RepositoryFacade;
import com.calnelor.general.core.common.copier.MapCopier;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.bocp.gen.util.BocpGenUtils;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.prometheus.client.Counter;
import io.prometheus.client.SimpleTimer;
import io.prometheus.client.Summary;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Deprecated
public class EntityServiceWrapper implements EntityService {

    /**
     * Instance logger; separate from the private logger(...) method, which writes the per-call
     * metrics line through it.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Supplies tenant and user values for log lines and for the creator and updater fields.
     */
    @Autowired
    private ContextService contextService;

    /**
     * Delegate that receives the calls not routed to the data store wrapper.
     */
    @Autowired
    private EntityService entityService;

    @Autowired
    private RepositoryFacade repositoryFacade;

    /**
     * When no alarm bean exists, warning still increments the failure counter but sends no notice.
     */
    @Autowired(required = false)
    private Optional<XplatExceptionAlarmService> alarmService;

    /**
     * Failure count labelled by method name, incremented on every warning call.
     */
    @Autowired
    private Counter ultramanCounter;

    /**
     * Call duration labelled by method name; logger records values in milliseconds.
     */
    @Autowired
    @Qualifier("ultramanSummary")
    private Summary ultramanSummary;

    /**
     * Runs one updateById task per id when updateMulti uses model "1".
     */
    @Autowired
    private ExecutorService updateThreadPool;

    /**
     * Data store access for entity classes that RepositoryFacade routes to the new repository.
     */
    @Autowired
    private UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper;

    @Autowired
    private MapCopier mapCopier;

    /**
     * Defaults to "1"; any other value makes updateMulti send one batch update instead of one task
     * per id.
     */
    @Value("${xplat.updateModel:1}")
    private String updateModel;

    /**
     * 转成 OQS 所需的 Map，LocalDateTime 转为时间戳，ext 字段展开
     *
     * @param obj
     * @return
     */
    public Map<String, Object> toOqsMap(Object obj) {
        // The callback turns LocalDateTime values into timestamps and passes every other value
        // through unchanged.
        Map<String, Object> returnMap = mapCopier.beanToMap(obj, (k, v) -> {
            if (v instanceof LocalDateTime) {
                return BocpGenUtils.toTimestamp((LocalDateTime) v);
            }
            return v;
        });
        // Entries of an ext map are lifted to the top level, e.g. {name=a, ext={color=red}}
        // becomes {name=a, color=red}. Because putAll runs last, an ext entry overwrites a
        // top-level key of the same name. A non-map ext value fails the cast.
        Object extObj = returnMap.get("ext");
        if (null != extObj) {
            Map<String, Object> extMap = (Map<String, Object>) extObj;
            returnMap.remove("ext");
            returnMap.putAll(extMap);
        }
        return returnMap;
    }

    /**
     * 监控耗时， 打印方法历史 warning方法与此类似
     * @param methodName
     * @param entityClass 不存在时可以为null
     * @param either
     * @param duration
     * @param paramers
     */
    private void logger(String methodName, IEntityClass entityClass, Either either, double duration, Object... paramers) {
        // Duration arrives in seconds and is scaled to milliseconds, so 0.25 s is observed as 250.
        ultramanSummary.labels(methodName).observe(duration * 1000);
        String tenantId = contextService.get(ContextKeys.StringKeys.TENANTID_KEY);
        String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        String entityCode = null;
        // entityClass is null for transactionalExecute and retryExecute, so the entity is logged
        // as null.
        if (null != entityClass) {
            entityCode = entityClass.code();
        }
        // The result is the JSON of the Right value or the Left message, or an empty string when
        // no Either is given. The duration is truncated, so 0.0127 s is logged as 12ms.
        logger.info("method:{},entity:{},userName:{},userId:{},tenantId:{},tenantCode:{},duration:{}ms,params:【{}】,result:【{}】"
                , methodName, entityCode, userName, userId, tenantId, tenantCode, (long) (duration * 1000), JSON.toJSONString(paramers)
                , null != either ? JSON.toJSONString(either.map(data-> data).getOrElseGet(left-> left)): "");
    }

    private void warning(String methodName, Exception error, Object... args) {
        // The counter is incremented whether or not an alarm service is present.
        ultramanCounter.labels(methodName).inc();
        // traceId is read, then removed from the MDC, so later log lines on this thread no longer
        // carry it. The captured value still goes into the notice.
        String traceId = MDC.get("traceId");
        MDC.remove("traceId");
        alarmService.ifPresent(service -> {
            // The caller's args are copied into a mutable list. The env system property is
            // appended, then the local IP and host name when they can be resolved.
            List<Object> objs = new ArrayList<>(Arrays.asList(args));
            objs.add(System.getProperty("env"));
            try {
                InetAddress addr = InetAddress.getLocalHost();
                String ip = addr.getHostAddress();
                String hostName = addr.getHostName();

                objs.add(ip);
                objs.add(hostName);

            } catch (UnknownHostException e1) {
                // 取不到本机地址时不附带 ip 与主机名
            }
            service.createNotice(traceId, error, methodName, objs.toArray());
        });
    }

    /**
     * creator_user_id・creator_user_name 注入
     * @param entity
     */
    private void createWrapper(Map<String, Object> entity) {
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        // Each creator field is set only when the context holds a non-empty value. Otherwise any
        // value already in the map stays.
        if (ValidatorUtil.isNotEmpty(userId)) {
            entity.put(EntityMeta.Image.CREATE_USER_ID.code(), userId);
        }
        if (ValidatorUtil.isNotEmpty(userName)) {
            entity.put(EntityMeta.Image.CREATE_USER_NAME.code(), userName);
        }
        // Any creation time the caller put in the map is dropped, so it is never sent.
        entity.remove(EntityMeta.Image.CREATE_TIME.code());
    }

    /**
     * updateUserId 、updateUserName注入
     * @param entity
     */
    private void updateWrapper(Map<String, Object> entity) {
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        // Same rule as createWrapper, applied to the updater fields. Any update time in the map is
        // dropped.
        if (ValidatorUtil.isNotEmpty(userId)) {
            entity.put(EntityMeta.Image.UPDATE_USER_ID.code(), userId);
        }
        if (ValidatorUtil.isNotEmpty(userName)) {
            entity.put(EntityMeta.Image.UPDATE_USER_NAME.code(), userName);
        }
        entity.remove(EntityMeta.Image.UPDATE_TIME.code());
    }


    /**
     * Metadata calls pass straight through, with no timing, logging or alarm.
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
        final SimpleTimer requestTimer = new SimpleTimer();
        Either<String, T> either = entityService.transactionalExecute(callable);
        // The null array cast makes paramers null, so the params part of the log line reads null.
        logger("transactionalExecute", null, either, requestTimer.elapsedSeconds(), (Object[]) null);
        // A Left is never returned. After the alarm it is thrown, so callers only ever receive a
        // Right.
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("transactionalExecute", e);
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Map<String, Object>> findOne(IEntityClass entityClass, long id) {
        if (repositoryFacade.isUseNewRepository(entityClass)) {
           // New-repository path: an empty or null map becomes Left(null). It is not logged and
           // not thrown.
           Map<String, Object> map = ultramanDataStoreFacadeWrapper.findOneMapById(entityClass, id);
           if (MapUtils.isEmpty(map)) {
               return Either.left(null);
           }
           return Either.right(map);
        }
        final SimpleTimer requestTimer = new SimpleTimer();
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass, id);
        logger("findOne", entityClass, either, requestTimer.elapsedSeconds(), id);
        // In the legacy path, a Left whose message is empty or contains the not-found text is
        // returned for the caller to handle. Any other Left is alarmed and thrown.
        if (either.isLeft()) {
            // 查询不到记录不报错 在业务中做判断处理
            if (!either.getLeft().contains("未查询到记录") && !either.getLeft().equals("")) {
                UltramanException e = new UltramanException(either.getLeft());
                warning("findOne", e, entityClass.code(), id);
                throw e;
            }
        }
        return either;
    }

    public Map<String, Object> findOneByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest){
        // This is the caller's own request object, so the page settings of 1 and 1 stay on it
        // after the call.
        ConditionQueryRequest queryRequest1 = queryRequest;
        queryRequest1.setPageNo(1);
        queryRequest1.setPageSize(1);
        if (repositoryFacade.isUseNewRepository(entityClass)) {
            List<Map<String, Object>> list = ultramanDataStoreFacadeWrapper.findByConditionMap(entityClass, queryRequest1);
            // Returns the first row, or an empty map when nothing matched.
            return list.size() > 0 ? list.get(0) : Collections.EMPTY_MAP;
        }
        final SimpleTimer requestTimer = new SimpleTimer();
        final Either<String, Tuple2<Integer, List<Map<String, Object>>>> result = entityService.findByCondition(entityClass , queryRequest1);
        // A Left is only reported, not thrown, and the method then falls through to the empty map.
        if(result.isLeft()) {
            warning("findOneByCondition", new UltramanException(result.getLeft()), entityClass.code(), queryRequest1);
        } else {
            List<Map<String, Object>> list =  result.get()._2;
            if(list.size() > 0){
                return list.get(0);
            }
        }
        // Timing is logged only when no row is returned, because a found row returns before this
        // line.
        logger("findOneByCondition", entityClass, result, requestTimer.elapsedSeconds(), queryRequest1);
        return Collections.EMPTY_MAP;
    }


    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        if (repositoryFacade.isUseNewRepository(entityClass)) {
            // New-repository path: the total row count and the rows are wrapped in a Right, with
            // no retry and no logging.
            DataCollection<Map<String, Object>> result = ultramanDataStoreFacadeWrapper.findCollectionMapByCondition(entityClass, queryRequest);
            return Either.right(Tuple.of(result.getRowNum(), result.getRows()));
        }
        final SimpleTimer requestTimer = new SimpleTimer();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass, queryRequest);
        logger("findByCondition", entityClass, either, requestTimer.elapsedSeconds(), queryRequest);
        if (either.isLeft()) {
            // On a Left containing "unable to find data", the call is retried up to three more
            // times with a 100 ms sleep before each. count goes 0, 1, 2, then the fourth check
            // fails. The logged time and result are those of the first attempt only.
            int count = 0;
            while (either.isLeft() && either.getLeft().contains("unable to find data") && count++ < 3) {
                try {
                    // 先睡觉，然后重试
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and the retry still runs.
                    logger.error("等待异常", e);
                }
                either = entityService.findByCondition(entityClass, queryRequest);
            }
        }
        // Whatever is still Left after the retries is alarmed and thrown, so this method returns
        // only a Right.
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("findByCondition", e, entityClass.code(), queryRequest);
            throw e;
        }
        return either;
    }

    public <T> Tuple2<Integer, List<T>> findByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest, Function<Map<String, Object>,T> toEntityFunction) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> condition = findByCondition(entityClass, queryRequest);
        if (condition.isRight()) {
            // The total count is kept and only the rows are converted, e.g. a total of 57 with 10
            // rows on the page gives (57, list of 10 converted items).
            return Tuple.of(condition.get()._1, condition.get()._2.stream().map(toEntityFunction).collect(Collectors.toList()));
        }
        return Tuple.of(0, Collections.emptyList());
    }

    @Override
    public <T> Either<String, T> retryExecute(String key, Supplier<Either<String, T>> supplier) {
        final SimpleTimer requestTimer = new SimpleTimer();
        // The delegate retries the supplier under the given key. The supplier itself is included
        // in the alarm arguments.
        Either<String, T> either = entityService.retryExecute(key, supplier);
        logger("retryExecute", null, either, requestTimer.elapsedSeconds(), key);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("retryExecute", e, key, supplier);
            throw e;
        }
        return either;
    }

    public Either<String, Integer> deleteOne(IEntityClass entityClass, Long id) {
        if (repositoryFacade.isUseNewRepository(entityClass)) {
            // New-repository path: the deleted count is returned as is, and exceptions propagate.
            Integer delete = ultramanDataStoreFacadeWrapper.deleteById(entityClass, id);
            return Either.right(delete);
        }
        final SimpleTimer requestTimer = new SimpleTimer();
        Integer count = 0;
        // Here an exception is alarmed and swallowed, so to the caller a failure looks the same as
        // zero rows deleted.
        try {
            count = ultramanDataStoreFacadeWrapper.deleteById(entityClass, id);
            logger("deleteOne", entityClass, Either.right(count), requestTimer.elapsedSeconds(), id);
            return Either.right(count);
        } catch (Exception e){
            warning("deleteOne", e, entityClass.code(), id);
            return Either.right(0);
        }
    }

    @Override
    public Either<String, Integer> updateById(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        // Updater fields are stamped before the routing check, so both paths send them. The
        // caller's map is modified.
        updateWrapper(entity);
        if (repositoryFacade.isUseNewRepository(entityClass)) {
            return Either.right(ultramanDataStoreFacadeWrapper.updateById(entityClass, entity, id));
        }
        final SimpleTimer requestTimer = new SimpleTimer();

        // The update runs inside the delegate's retryExecute, keyed by the id as text.
        Either<String, Integer> either = entityService.retryExecute(String.valueOf(id), () -> entityService.updateById(entityClass, id, entity));
        logger("updateById", entityClass, either, requestTimer.elapsedSeconds(), id, entity);
        if (either.isLeft()) {
            // A "No record found" Left becomes Right(0). Any other Left is alarmed and thrown.
            if (either.getLeft().contains("No record found")) {
                return Either.right(0);
            } else {
                UltramanException e = new UltramanException(either.getLeft());
                warning("updateById", e, entityClass.code(), id, JSONObject.toJSONString(entity));
                throw e;
            }
        }
        return either;
    }

    public Either<String, Integer> updateByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest, Map<String, Object> entity){
        updateWrapper(entity);
        if (repositoryFacade.isUseNewRepository(entityClass)) {
            return Either.right(ultramanDataStoreFacadeWrapper.updateByCondition(entityClass, entity, queryRequest));
        }
        final SimpleTimer requestTimer = new SimpleTimer();
       updateWrapper(entity);
        // The key comes from System.nanoTime(), so it differs on every call. Inside, the matching
        // rows are fetched and each is updated by id, and the counts are summed: three matches
        // that each return 1 give Right(3).
        Either<String, Integer> either = entityService.retryExecute(String.valueOf(System.nanoTime()), () -> {
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> result = entityService.findByCondition(entityClass, queryRequest);
            return Either.right(result.get()._2.stream().mapToInt(map -> {
                // The id comes from the "id" entry as text. A missing id becomes "null" and fails
                // to parse. A Left from the find makes result.get() throw.
                Long id = Long.parseLong(String.valueOf(map.get("id")));
                return entityService.updateById(entityClass, id, entity).get();
            }).sum());
        });
        logger("updateByCondition", entityClass, either, requestTimer.elapsedSeconds(), queryRequest, entity);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("updateByCondition", e, entityClass.code(), queryRequest, JSON.toJSONString(entity));
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Integer> replaceById(IEntityClass entityClass, Long id, Map<String, Object> entity){
        // There is no repository check here: the replace always goes to the delegate under
        // retryExecute keyed by the id, and any Left is thrown.
        final SimpleTimer requestTimer = new SimpleTimer();
        updateWrapper(entity);
        Either<String, Integer> either = entityService.retryExecute(String.valueOf(id), () -> entityService.replaceById(entityClass, id, entity));
        logger("replaceById", entityClass, either, requestTimer.elapsedSeconds(), id, entity);
       if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("replaceById", e, entityClass.code(), id, JSON.toJSONString(entity));
            throw e;
        }
        return either;
    }


    @Override
    public Either<String, Tuple2<Integer, List<Record>>> findRecordsByCondition(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest){
        final SimpleTimer requestTimer = new SimpleTimer();

        // Always served by the delegate. A Left is alarmed and thrown.
        Either<String, Tuple2<Integer, List<Record>>> either = entityService.findRecordsByCondition(entityClass, ids, queryRequest);
        logger("findRecordsByCondition", entityClass, either, requestTimer.elapsedSeconds(), ids, queryRequest);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("findRecordsByCondition", e, entityClass.code(), ids, queryRequest);
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByConditionWithIds(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest queryRequest) {
        if (repositoryFacade.isUseNewRepository(entityClass)) {
            // New-repository path: only ids are used, the query request is ignored, and an empty
            // list is not rejected.
            DataCollection<Map<String, Object>> dataCollection = ultramanDataStoreFacadeWrapper.findCollectionMapByIds(entityClass, ids);
            return Either.right(Tuple.of(dataCollection.getRowNum(), dataCollection.getRows()));
        }
        final SimpleTimer requestTimer = new SimpleTimer();
        // Legacy path: an empty id list is logged as an empty Right and then rejected with an
        // exception, without an alarm.
        if (ValidatorUtil.isEmpty(ids)) {
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =  Either.right(new Tuple2<>(0, new ArrayList<>()));            logger("findByConditionWithIds", entityClass, either, requestTimer.elapsedSeconds(), ids, queryRequest);
            throw new UltramanException("ids不能为空");
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass, ids, queryRequest);
        logger("findByConditionWithIds", entityClass, either, requestTimer.elapsedSeconds(), ids, queryRequest);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("findByConditionWithIds", e, entityClass.code(), ids, queryRequest);
            throw e;
        }
        return either;
    }

    @Override
    public Either<String, Long> create(IEntityClass entityClass, Map<String, Object> entity) {
        // Creator fields are stamped before routing. The new-repository path returns the generated
        // key directly.
        createWrapper(entity);
        if (repositoryFacade.isUseNewRepository(entityClass)) {
            Long key = ultramanDataStoreFacadeWrapper.insert(entityClass, entity);
            return Either.right(key);
        }
        final SimpleTimer requestTimer = new SimpleTimer();
        Either<String, Long> either = entityService.create(entityClass, entity);

        logger("create", entityClass, either, requestTimer.elapsedSeconds(), entity);
        if (either.isLeft()) {
            UltramanException e = new UltramanException(either.getLeft());
            warning("create", e, entityClass.code(), JSON.toJSONString(entity));
            throw e;
        }
        return either;
    }

    @Override
    public Integer count(IEntityClass entityClass, ConditionQueryRequest queryRequest){
        if (repositoryFacade.isUseNewRepository(entityClass)) {
           // The store's count is narrowed to int.
           return ultramanDataStoreFacadeWrapper.count(entityClass, queryRequest).intValue();
        }
        final SimpleTimer requestTimer = new SimpleTimer();
        try {
            // Page settings of 1 and 1 are written onto the caller's request before counting.
            queryRequest.setPageNo(1);
            queryRequest.setPageSize(1);
            Integer result = entityService.count(entityClass, queryRequest);
            logger("count", entityClass, Either.right(result), requestTimer.elapsedSeconds(), queryRequest);
            return result;
        }catch (Exception e){
            warning("count", e, entityClass.code(), queryRequest);
            logger("count", entityClass, Either.left(e.getMessage()), requestTimer.elapsedSeconds(), queryRequest);
            throw e;
        }

    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId) {
        // Metadata loads and getEntityClasss alarm and rethrow any exception unchanged. They are
        // not timed.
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

    public Integer updateMulti(IEntityClass entityClass, List<Long> ids, Map<String, Object> entity) {
        final SimpleTimer requestTimer = new SimpleTimer();
        final int requestSize = ids.size();
        int finishSize = 0;
        // Model "1" submits one pool task per id. Each task gets its own copy of entity, so the
        // stamping in updateById never touches a map shared across threads. Each task also goes
        // through updateById's repository routing.
        if ("1".equals(updateModel)) {
            final List<Future<Either<String,Integer>>> futures = ids.stream().map(id-> updateThreadPool.submit(()-> this.updateById(entityClass, id, new HashMap<>(entity)))).collect(Collectors.toList());
            finishSize = futures.stream().mapToInt(future -> {
                Either<String,Integer> either = null;
                try {
                    // A task that throws is printed to stderr and counts as 0, as does a Left. For
                    // example, 5 ids where 4 return 1 and one throws give 4.
                    either = future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (either != null && either.isRight()) {
                    return either.get();
                }
                return 0;
            }).sum();
        } else {
            // Otherwise each id gets a copy of entity with the id under the Ticket ID code, and
            // all copies go in one batch call. This path does not stamp updater fields.
            List<Map<String, Object>> entities = ids.stream().map(id -> {
                Map<String, Object> obj = new HashMap<>(entity);
                obj.put(EntityMeta.Ticket.ID.code(), id);
                return obj;
            }).collect(Collectors.toList());
            finishSize = ultramanDataStoreFacadeWrapper.updateBatchMap(entityClass, entities);
        }

        // Logs the requested count against the succeeded count as a Right message.
        logger("updateMulti", entityClass, Either.right(String.format("请求%s条，成功%s条", requestSize, finishSize)), requestTimer.elapsedSeconds(), ids, entity);
        return finishSize;
    }

    public Integer updateMulti(IEntityClass entityClass, List<Map<String, Object>> entities) {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("未实现");
    }

    public Integer deleteMulti(IEntityClass entityClass, List<Long> ids) {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("未实现");
    }


}
