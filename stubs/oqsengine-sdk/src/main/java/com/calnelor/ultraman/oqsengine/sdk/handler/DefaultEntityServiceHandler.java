/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.handler;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.ImportCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.MetaDataLikeCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.service.export.BulkService;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the SDK does with each command. A service's subclass overrides methods and marks them with
 * {@code @QueryHandler(condition = ...)}; the dispatcher calls such a method for the commands whose
 * message meets the condition, and this class's method for the others.
 */
public class DefaultEntityServiceHandler {

    @Autowired
    private EntityService entityService;

    @Autowired
    private BulkService bulkService;

    protected Optional<IEntityClass> getEntityClass(MetaDataLikeCmd cmd) {
        return Optional.ofNullable(cmd.version()).map(v -> entityService.load(cmd.getBoId(), v))
                .orElseGet(() -> entityService.load(cmd.getBoId()));
    }

    private Either<String, IEntityClass> entityClass(MetaDataLikeCmd cmd) {
        return getEntityClass(cmd).<Either<String, IEntityClass>>map(Either::right)
                .orElseGet(() -> Either.left("entity class " + cmd.getBoId() + " not found"));
    }

    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        return entityClass(cmd).flatMap(c -> entityService.create(c, cmd.getBody()));
    }

    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        return entityClass(cmd).flatMap(c -> entityService.updateById(c, cmd.getId(), cmd.getBody()));
    }

    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        return entityClass(cmd).flatMap(c -> entityService.deleteOne(c, Long.parseLong(cmd.getId())));
    }

    public Either<String, Map<String, Object>> singleQuery(SingleQueryCmd cmd) {
        return entityClass(cmd).flatMap(c -> entityService.findOne(c, Long.parseLong(cmd.getId())));
    }

    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        return entityClass(cmd).flatMap(c -> entityService.findByCondition(c, cmd.getConditionQueryRequest()));
    }

    public Either<String, String> batchImport(ImportCmd cmd) {
        return bulkService.batchImport(cmd);
    }
}
