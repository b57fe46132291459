// Stand-in for the entity-engine SDK com.calnelor.ultraman.sdk (not served).
package com.calnelor.ultraman.sdk.graphql.service;

import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.ultraman.sdk.core.cmd.ConditionSearchCmd;
import com.calnelor.ultraman.sdk.core.cmd.MetaDataLikeCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleCreateCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleDeleteCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleQueryCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleUpdateCmd;
import com.calnelor.ultraman.sdk.core.engine.EntityEngine;
import com.calnelor.ultraman.sdk.core.engine.ProfileFetcher;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the engine does with each entity command when no handler takes it; a service's handler
 * extends this class and overrides the commands it handles (see QueryHandler). It is the older
 * SDK's default handler too, so a handler may override the commands of either SDK.
 */
public class DefaultEntityHandlerService extends DefaultEntityServiceHandler {

    @Autowired
    private EntityEngine engine;

    private final ProfileFetcher fetcher = new ProfileFetcher();

    protected EntityEngine getEngine() {
        return engine;
    }

    protected ProfileFetcher getFetcher() {
        return fetcher;
    }

    private Either<String, IEntityClass> entityClass(MetaDataLikeCmd cmd) {
        String profile = fetcher.getProfile(Collections.emptyMap());
        return (cmd.version() == null ? engine.load(cmd.getBoId(), profile) : engine.load(cmd.getBoId(), profile, cmd.version()))
                .<Either<String, IEntityClass>>map(Either::right).orElseGet(() -> Either.left("没有找到对象 " + cmd.getBoId()));
    }

    public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
        return entityClass(cmd).flatMap(c -> engine.findOne(c, Long.parseLong(cmd.getId())));
    }

    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        return entityClass(cmd).flatMap(c -> engine.create(c, cmd.getBody()));
    }

    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return entityClass(cmd).flatMap(c -> engine.updateById(c, cmd.getId(), cmd.getBody()));
    }

    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        return entityClass(cmd).flatMap(c -> engine.deleteOne(c, Long.parseLong(cmd.getId())));
    }

    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        return entityClass(cmd).flatMap(c -> engine.findByCondition(c, cmd.getConditionQueryRequest()))
                .map(d -> new Tuple2<>(d.getRowNum(), d.getRows()));
    }
}
