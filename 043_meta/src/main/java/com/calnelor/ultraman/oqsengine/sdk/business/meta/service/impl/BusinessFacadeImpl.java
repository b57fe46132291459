/*
 * Implements the business facade on top of an EntityFacade whose calls return CompletionStage
 * values holding a vavr Either of error text or result. Each public method blocks on that stage
 * through get, then either throws the error text as a RuntimeException or, for lookups, turns it
 * into an empty result. Every call carries the context map from the optional ContextService, and
 * every query also carries the legacy flag from ExecutionConfig. Records that come back are turned
 * into EntityInstance objects by toEntityInstance, and key-based or condition-based writes first
 * run a lookup and then call the id-based methods for each row they find.
 */
package com.calnelor.ultraman.oqsengine.sdk.business.meta.service.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.pojo.utils.PropertyHelper;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.service.core.ExecutionConfig;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.xplat.galaxy.framework.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.EntityId;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.EntityKey;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.GeneralEntityInstance;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.ValueBasedEntityInstance;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.exception.OptimizeConflictException;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;

import io.vavr.control.Either;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 业务集合
 */
public class BusinessFacadeImpl implements BusinessFacade {

    /**
     * Logs under the interface's name rather than the implementation's.
     */
    private Logger logger = LoggerFactory.getLogger(BusinessFacade.class);


    /**
     * May be null when no context bean is present; getContext handles that case.
     */
    private final ContextService contextService;
    private final EntityFacade entityFacade;

    /**
     * 执行配置
     */
    private ExecutionConfig config;

    /**
     * Only contextService is optional here; entityFacade is used by every data call and config by
     * every query.
     */
    public BusinessFacadeImpl(EntityFacade entityFacade,
                              ExecutionConfig config,
                              @Autowired(required = false) ContextService contextService

                              ) {
        this.entityFacade = entityFacade;
        this.contextService = contextService;
        this.config = config;
    }

    /**
     * Context passed to each entity call; without a context service it is an empty map, never
     * null.
     */
    private Map<String, Object> getContext() {
        return Optional.ofNullable(contextService).map(ContextService::getAll).orElseGet(Collections::emptyMap);
    }

    private <T> T get(CompletionStage<T> completionStage) {
        // join blocks until the stage completes, so every public method here is synchronous; a
        // failed stage surfaces as the CompletionException thrown by join.
        return completionStage.toCompletableFuture().join();
    }

    /**
     * 以某种entity的定义去渲染这column数据的定义.
     */
    private EntityInstance toEntityInstance(Record record, IEntityClass iEntityClass) {
        // The record's type id chooses the class used to render it: a missing or non-positive id
        // gives an instance built from the record alone, while a matching id on the requested
        // class, its parent or one of its direct children gives a typed instance.
        Long typeId = record.getTypeId();
        if (typeId != null && typeId > 0) {
            // Example: with B extends A and C a child of B, asking for B gives a B instance for
            // type id B or A, a C instance for type id C, and a record-only instance for any other
            // id.
            if (typeId.equals(iEntityClass.id())) {
                return new GeneralEntityInstance(record, iEntityClass);
            } else if (iEntityClass.extendEntityClass() != null && typeId.equals(iEntityClass.extendEntityClass().id())) {
                // A record of the direct parent's type is still rendered with the requested class,
                // not with the parent.
                return new GeneralEntityInstance(record, iEntityClass);
            } else if (iEntityClass.childEntityClasses() != null && !iEntityClass.childEntityClasses().isEmpty()) {
                //问题点: 如果这边够极端, 实际上children itself也多级嵌套的情况下, 在此处会无解.
                Collection<IEntityClass> iEntityClasses = iEntityClass.childEntityClasses();
                // Only direct children are searched, and the first one whose id matches wins.
                Optional<IEntityClass> typeOp = iEntityClasses.stream().filter(entityClass -> typeId.equals(entityClass.id())).findFirst();

                if (typeOp.isPresent()) {
                    return new GeneralEntityInstance(record, typeOp.get());
                } else {
                    // A type id that matches neither the class, its parent nor any direct child
                    // falls back to an untyped instance.
                    return new ValueBasedEntityInstance(record);
                }

            } else {
                return new ValueBasedEntityInstance(record);
            }
        } else {
            return new ValueBasedEntityInstance(record);
        }
    }

    @Override
    public EntityFacade entity() {
        return entityFacade;
    }

    @Override
    public IEntityClass load(String code) {
         return entityFacade.loadByCode(code).orElseThrow(() -> new RuntimeException("entityClass with code ["+code+"] not found"));
    }

    @Override
    public IEntityClass load(Long id) {
        // The lookup takes the id as a string; when no class matches, the error names the id.
        return entityFacade.load(id.toString()).orElseThrow(() -> new RuntimeException("entityClass with id ["+id+"] not found"));
    }

    @Override
    public Long create(IEntityClass entityClass, Map<String, Object> body) {
        // The right side of the Either is the new id; a left error message is rethrown wrapped in
        // a RuntimeException, the same pattern every write below uses.
        return get(entityFacade.create(entityClass, body, getContext())).getOrElseThrow(x -> new RuntimeException(x));
    }

    @Override
    public Long saveByUniqueKey(EntityKey entityKey, Map<String, Object> value, boolean ignoreIfExists) {
        // Lookup by key decides between three paths: found with ignoreIfExists true returns the
        // existing id and writes nothing, found with false replaces the row and still returns the
        // existing id, and not found creates a new row under the key's schema.
        Optional<EntityInstance> oneByKey = findOneByKey(entityKey);
        if (oneByKey.isPresent()) {
            if (!ignoreIfExists) {
                // The replace count is discarded; only the existing id is returned.
                replaceById(oneByKey.get().id(), value);
            }
            return oneByKey.get().id().getId();
        } else {
            return create(entityKey.getSchema(), value);
        }


    }

    @Override
    public Integer updateByKey(EntityKey entityKey, Map<String, Object> body) {
        Optional<EntityInstance> oneByKey = findOneByKey(entityKey);
        // No row for the key returns 0 with no write; otherwise the count comes from updateById on
        // the row that was found.
        return oneByKey.map(x ->  updateById(x.id(), body)).orElse(0);
    }

    @Override
    public Integer replaceByKey(EntityKey entityKey, Map<String, Object> body) {
        Optional<EntityInstance> oneByKey = findOneByKey(entityKey);
        // Same shape as updateByKey, but the whole body replaces the stored values.
        return oneByKey.map(x ->  replaceById(x.id(), body)).orElse(0);
    }

    @Override
    public Integer updateById(EntityId entityId, Map<String, Object> body) {
        // Each unversioned update is logged at info level with the class code and id.
        logger.info("update {} by id {}", entityId.getiEntityClass().code(), entityId.getId());
        return get(entityFacade.updateById(entityId.getiEntityClass(), entityId.getId(), body, getContext())).getOrElseThrow(x -> new RuntimeException(x));
    }

    @Override
    public Integer updateById(EntityId entityId, Map<String, Object> body, int version) throws OptimizeConflictException {
        // The version goes straight to the entity facade; any left result is thrown as a
        // RuntimeException carrying its message.
        return get(entityFacade.updateById(entityId.getiEntityClass(), entityId.getId(), body, version, getContext())).getOrElseThrow(x -> new RuntimeException(x));
    }

    @Override
    public Integer replaceById(EntityId entityId, Map<String, Object> body) {
        return get(entityFacade.replaceById(entityId.getiEntityClass(), entityId.getId(), body, getContext())).getOrElseThrow(x -> new RuntimeException(x));
    }

    @Override
    public Integer replaceById(EntityId entityId, Map<String, Object> body, int version) throws OptimizeConflictException {
        return get(entityFacade.replaceById(entityId.getiEntityClass(), entityId.getId(), body, version, getContext())).getOrElseThrow(x -> new RuntimeException(x));
    }

    @Override
    public Integer deleteOne(EntityId entityId) {
        // The result is the count reported by the store; an error message is thrown as a
        // RuntimeException.
        return get(entityFacade.deleteOne(entityId.getiEntityClass(), entityId.getId(), getContext())).getOrElseThrow(x -> new RuntimeException(x));
    }

    @Override
    public Integer deleteByCondition(IEntityClass entityClass, ExpRel search) {
        // Deletes row by row from whatever findByCondition returns, so a failing delete is logged
        // and skipped while the remaining rows are still processed.
        AtomicInteger counter = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);

        findByCondition(entityClass, search).getRows().forEach(x -> {
            try {
                Integer integer = deleteOne(x.id());
                counter.addAndGet(integer);
            } catch (Exception ex) {
                logger.error("{}", ex);
                failed.getAndIncrement();
            }
        });
        // Only successful deletes are summed; for example, five rows where one throws and four
        // each report 1 give 4.
        return counter.get();
    }

    @Override
    public Integer deleteByKey(EntityKey entityKey) {
        // An unmatched key deletes nothing and returns 0.
        return findOneByKey(entityKey).map(x -> deleteOne(x.id())).orElse(0);
    }

    @Override
    public Optional<EntityInstance> findOne(EntityId entityId) {
        // The record is rendered with the id's class; an error is logged and yields an empty
        // Optional, so a failed lookup looks the same to the caller as a missing row.
        return get(entityFacade.findOneById(entityId.getiEntityClass(), entityId.getId(), getContext())).map(x -> toEntityInstance(x, entityId.getiEntityClass())).
                peekLeft(x -> logger.error("find one got error {}", x)).toJavaOptional();
    }

    @Override
    public Optional<EntityInstance> findOneByKey(EntityKey entityKey) {
        Map<String, Object> businessKey = entityKey.getBusinessKey();
        // The business key map becomes the query filters, and the schema reader and context are
        // attached through ExpContext.
        ExpQuery expQuery = ExpFactory.createFrom(businessKey);
        ExpContext expContext = new ExpContext().setSchema(entityFacade.getReader(entityKey.getSchema())).withContext(getContext());
        // A left result from this query maps to an empty Optional further down, so query errors
        // are not thrown here.
        Either<String, DataCollection<Record>> dataCollections = get(entityFacade.query(expContext, expQuery, config.getLegacy()));

        // 此处当期getRowNum != getRows.size机制应当抛异常
        return dataCollections.map(x -> {
            Integer rowNum = x.getRowNum();
            // Several matches are only logged as a warning, and the first row is then used.
            if (rowNum > 1) {
                logger.warn("expected one but return multi on {} with Map[{}]", entityKey.getSchema().code(), businessKey);
            }
            // -1 为查询单个的异常
            if (rowNum > 0) {
                Record record = x.getRows().get(0);
                return toEntityInstance(record, entityKey.getSchema());
            } else {
                // A row number of zero or less yields no instance.
                return null;
            }

        }).toJavaOptional();
    }

    /**
     * A left result throws before the rows are converted; otherwise each record is rendered
     * against the given class.
     */
    private DataCollection<EntityInstance> toEntityInstances(Either<String, DataCollection<Record>> dataCollections, IEntityClass entityClass) {
        List<EntityInstance> result = dataCollections.map(x -> x.getRows().stream()
             .map(record-> toEntityInstance(record, entityClass))
             .collect(Collectors.toList())
        ).getOrElseThrow(x -> new RuntimeException(x));
        // Keeps the row number reported by the query alongside the converted rows; get() here is
        // reached only on a right value because a left has already thrown.
        return new DataCollection<>(dataCollections.get().getRowNum(), result);
    }

    private Long toCount(Either<String, DataCollection<Record>> dataCollections) {
        // The count is the reported row number, not the number of rows in the list; a left result
        // throws.
        return dataCollections.map(x -> new Long(x.getRowNum()))
                .getOrElseThrow(x -> new RuntimeException(x));
    }



    @Override
    public DataCollection<EntityInstance> findByCondition(IEntityClass entityClass, ExpRel search) {
        // Rows are rendered with the queried class, so subclass rows come back typed only if they
        // are its parent or a direct child.
        Either<String, DataCollection<Record>> dataCollections = get(entityFacade.query(entityClass, search, getContext(), config.getLegacy()));
        return toEntityInstances(dataCollections, entityClass);
    }

    @Override
    public Long countAll(IEntityClass entityClass) {
        // ExpFactory.EMPTY applies no filter, so the reported row number is the count of every row
        // of the class.
        Either<String, DataCollection<Record>> dataCollections = get(entityFacade.query(entityClass, ExpFactory.EMPTY, getContext(), config.getLegacy()));
        return toCount(dataCollections);
    }

    @Override
    public DataCollection<EntityInstance> findAllByRelation(EntityInstance owner, String toManyRelationCode, ExpRange pageQuery, ExpSort sortQuery) {
        //TODO 提炼成一个函数
        IEntityClass type = owner.type();
        // An owner without a type cannot name its relations and falls through to an empty
        // collection.
        if (type != null) {
            EntityId id = owner.id();
            // Relation type and name are compared case-insensitively, and findAny picks a match if
            // more than one fits.
            Optional<Relation> related = type.relations().stream().filter(x ->
                x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2MANY.getName()) &&
                x.getName().equalsIgnoreCase(toManyRelationCode)
            ).findAny();

            if (related.isPresent()) {
                //有了related以后就可以去找关联的实体
                IEntityClass relatedEntityClass = entityFacade.getReader(type).getRelatedEntityClass(related.get().getName());

                //todo 查询的数据应该分为页 进行拼接返回, 这边应该是新的方法查询了(pageQuery)
                ExpQuery expQuery = new ExpQuery();
                if (pageQuery != null) {
                    // Range and sort are optional; without them the query uses the defaults of a
                    // fresh ExpQuery.
                    expQuery.setRange(pageQuery);
                }
                if (sortQuery != null) {
                    expQuery.sort(sortQuery);
                }

                // Example: owner id 42 and relation lines give the filter lines.id = 42 on the
                // related class.
                expQuery.filters(ExpCondition.call(ExpOperator.EQUALS, ExpField.field(toManyRelationCode + ".id"), ExpValue.from(id.getId())));
                Either<String, DataCollection<Record>> dataCollections = get(entityFacade.query(relatedEntityClass, expQuery, getContext(), config.getLegacy()));

                return toEntityInstances(dataCollections, relatedEntityClass);

            }

        }
        // A missing type or an unmatched relation gives an empty collection instead of an error.
        return DataCollection.empty();

    }

    @Override
    public Long countAllByRelation(EntityInstance owner, String toManyRelationCode) {
        // Matches the relation in the same way as findAllByRelation but sets no range or sort, and
        // returns only the row number.
        IEntityClass type = owner.type();
        if (type != null) {
            EntityId id = owner.id();
            Optional<Relation> related = type.relations().stream().filter(x ->
                    x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2MANY.getName()) &&
                    x.getName().equalsIgnoreCase(toManyRelationCode)
            ).findAny();

            if (related.isPresent()) {

                IEntityClass relatedEntityClass = entityFacade.getReader(type).getRelatedEntityClass(related.get().getName());
                ExpQuery expQuery = new ExpQuery();
                // The related field name comes from PropertyHelper instead of the literal ".id"
                // suffix used in findAllByRelation.
                expQuery.filters(ExpCondition.call(ExpOperator.EQUALS,
                        ExpField.field(PropertyHelper.generateRelatedFieldName(toManyRelationCode, "id")),
                        ExpValue.from(id.getId())));

                Either<String, DataCollection<Record>> dataCollections = get(entityFacade.query(relatedEntityClass, expQuery, getContext(), config.getLegacy()));

                return toCount(dataCollections);
            }

        }
        // A missing type and an unmatched relation both end here with a warning and a count of 0.
        logger.warn("Entity Type is missing or no such relation {}", toManyRelationCode);
        return 0L;
    }

    @Override
    public EntityInstance findOneByRelation(EntityInstance owner, String toOneRelationCode) {
        //首先检查, 这个owner是否有对应的relation的toOneRelationCode
        IEntityClass type = owner.type(); //可能是通过子类或者基本类进来的都试下
        // Stays null unless every step succeeds, so callers get null for a missing type, an
        // unmatched relation, an absent foreign id or a failed lookup.
        EntityInstance instance = null;
        if (type != null) {
            // Only many-to-one and one-to-one relations qualify, matched by name without regard to
            // case.
            Optional<Relation> related = type.relations().stream().filter(x ->
                    (x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.MANY2ONE.getName())
                     || x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2ONE.getName()))
                    && x.getName().equalsIgnoreCase(toOneRelationCode)).findAny();

            if (related.isPresent()) {
                IEntityClass relatedEntityClass = entityFacade.getReader(type).getRelatedEntityClass(related.get().getName());
                //关联到的可能是多项Entity, 但是现在只获取一个
                Optional<Object> value = owner.getValue(toOneRelationCode + ".id");

                if (value.isPresent()) {
                    Object idObj = value.get();
                    //找到对应的entity的id 是多少
                    Either<String, Record> recordE = get(entityFacade.findOneById(relatedEntityClass, Long.parseLong(idObj.toString()), getContext()));
                    // A lookup error is logged and turned into null rather than thrown.
                    instance = recordE.map(e -> toEntityInstance(e, relatedEntityClass)).getOrElseGet(x -> {logger.error("Got error msg {}", x); return null;});
                }
            }
        }
        return instance;
    }

    @Override
    public Long count(IEntityClass entityClass, ExpRel condition) {
        // Returns the row number reported for the condition, with a left result thrown as a
        // RuntimeException.
        Either<String, DataCollection<Record>> dataCollections = get(entityFacade.query(entityClass, condition, getContext(), config.getLegacy()));
        return toCount(dataCollections);
    }

    @Override
    public void validate(IEntityClass entityClass, Map<String, Object> body) {
        // Checks the class's own fields and then each parent's fields in turn; body keys that are
        // not fields of any of these classes are never looked at.
        for (IEntityClass c = entityClass; c != null; c = c.extendEntityClass()) {
            for (IEntityField field : c.fields()) {
                Object value = body.get(field.name());
                // Null and the empty string both count as missing, and every other value is
                // checked through its toString text.
                String text = value == null ? "" : value.toString();
                // Messages use the field's cnName when it has one, falling back to the plain name.
                String name = field.cnName() == null ? field.name() : field.cnName();
                // A missing optional field is skipped entirely, so its length, pattern and type
                // are not checked.
                if (text.isEmpty()) {
                    if (field.config().isRequired()) {
                        throw new IllegalArgumentException("字段[" + name + "]不能为空");
                    }
                    continue;
                }
                // Length is counted in characters of the text form; for example, a max of 5
                // rejects "123456".
                if (text.length() > field.config().getMax()) {
                    throw new IllegalArgumentException("字段[" + name + "]超过最大长度" + field.config().getMax());
                }
                // String.matches requires the whole text to match the pattern, not just part of
                // it.
                if (field.config().getValidateRegexString() != null && !field.config().getValidateRegexString().isEmpty()
                        && !text.matches(field.config().getValidateRegexString())) {
                    throw new IllegalArgumentException("字段[" + name + "]格式不正确");
                }
                // Checks stop at the first failure in the order required, length, pattern, type,
                // so only one message is ever produced.
                try {
                    switch (field.type()) {
                        case LONG:
                        case DATETIME:
                            // DATETIME is checked as a whole number, like LONG; for example, "12a"
                            // fails here and is reported as a type error.
                            Long.parseLong(text);
                            break;
                        case DECIMAL:
                            new BigDecimal(text);
                            break;
                        case BOOLEAN:
                            // Only true or false in any letter case pass; throwing
                            // NumberFormatException sends BOOLEAN failures through the same catch
                            // and message as the numeric types.
                            if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                                throw new NumberFormatException(text);
                            }
                            break;
                        default:
                            // Types not listed get no type check at all.
                            break;
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("字段[" + name + "]类型应为" + field.type().getType());
                }
            }
        }
    }
}
