// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.core.engine;

import com.calnelor.ultraman.metadata.domain.vo.DataCollection;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vavr.control.Either;

import java.util.Map;
import java.util.Optional;

/**
 * The engine over the older SDK's entity service, so both SDKs keep their data in the one
 * in-process store. There is one profile: every profile loads the same classes.
 */
public class OqsEntityEngine implements EntityEngine {

    private final EntityService entityService;
    private final ObjectMapper mapper = new ObjectMapper();

    public OqsEntityEngine(EntityService entityService) {
        this.entityService = entityService;
    }

    /** An entity class of the older SDK seen through this SDK's interface. */
    private static final class OqsEntityClass implements IEntityClass {
        private final com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass entityClass;

        OqsEntityClass(com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass entityClass) {
            this.entityClass = entityClass;
        }

        @Override
        public String code() {
            return entityClass.code();
        }
    }

    private static com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass oqs(IEntityClass entityClass) {
        return ((OqsEntityClass) entityClass).entityClass;
    }

    @Override
    public Optional<IEntityClass> load(String boId, String profile) {
        return entityService.load(boId).map(OqsEntityClass::new);
    }

    @Override
    public Optional<IEntityClass> load(String boId, String profile, String version) {
        return entityService.load(boId, version).map(OqsEntityClass::new);
    }

    @Override
    public Either<String, Map<String, Object>> findOne(IEntityClass entityClass, long id) {
        return entityService.findOne(oqs(entityClass), id);
    }

    @Override
    public Either<String, Long> create(IEntityClass entityClass, Map<String, Object> body) {
        return entityService.create(oqs(entityClass), body);
    }

    @Override
    public Either<String, Integer> updateById(IEntityClass entityClass, long id, Map<String, Object> body) {
        return entityService.updateById(oqs(entityClass), id, body);
    }

    @Override
    public Either<String, Integer> deleteOne(IEntityClass entityClass, long id) {
        return entityService.deleteOne(oqs(entityClass), id);
    }

    @Override
    public Either<String, DataCollection<Map<String, Object>>> findByCondition(IEntityClass entityClass, ConditionQueryRequest request) {
        com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest query = request == null ? null
                : mapper.convertValue(request, com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest.class);
        return entityService.findByCondition(oqs(entityClass), query).map(t -> new DataCollection<>(t._1, t._2));
    }
}
