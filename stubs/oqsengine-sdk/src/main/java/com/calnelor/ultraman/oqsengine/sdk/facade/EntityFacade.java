/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.facade;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.IEntityClassReader;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.CreateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.DeleteOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.UpdateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.store.MemoryStore;
import com.calnelor.ultraman.oqsengine.sdk.store.QueryConditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;

import io.vavr.control.Either;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

/**
 * Entity operations that answer asynchronously (here: already completed). The store keeps no
 * versions, so a version given for optimistic locking is not checked.
 */
public class EntityFacade {

    private final MemoryStore store;

    public EntityFacade(MemoryStore store) {
        this.store = store;
    }

    private static <T> CompletionStage<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }

    public Optional<IEntityClass> loadByCode(String code) {
        return Optional.ofNullable(code).map(store.metadata()::loadByCode);
    }

    public Optional<IEntityClass> load(String id) {
        return store.metadata().load(id);
    }

    public IEntityClassReader getReader(IEntityClass entityClass) {
        return new IEntityClassReader(entityClass);
    }

    public CompletionStage<Either<CreateOneResult, Long>> create(IEntityClass entityClass, Map<String, Object> body, Map<String, Object> context) {
        return done(Either.right(store.create(entityClass, body)));
    }

    private static Either<UpdateOneResult, Integer> updated(int rows, Long id) {
        return rows > 0 ? Either.right(rows) : Either.left(new UpdateOneResult("No record found: " + id));
    }

    public CompletionStage<Either<UpdateOneResult, Integer>> updateById(IEntityClass entityClass, Long id, Map<String, Object> body, Map<String, Object> context) {
        return done(updated(store.update(entityClass, id, body, false), id));
    }

    public CompletionStage<Either<UpdateOneResult, Integer>> updateById(IEntityClass entityClass, Long id, Map<String, Object> body, int version, Map<String, Object> context) {
        return updateById(entityClass, id, body, context);
    }

    public CompletionStage<Either<UpdateOneResult, Integer>> replaceById(IEntityClass entityClass, Long id, Map<String, Object> body, Map<String, Object> context) {
        return done(updated(store.update(entityClass, id, body, true), id));
    }

    public CompletionStage<Either<UpdateOneResult, Integer>> replaceById(IEntityClass entityClass, Long id, Map<String, Object> body, int version, Map<String, Object> context) {
        return replaceById(entityClass, id, body, context);
    }

    public CompletionStage<Either<DeleteOneResult, Integer>> deleteOne(IEntityClass entityClass, Long id, Map<String, Object> context) {
        int rows = store.delete(entityClass, id);
        return done(rows > 0 ? Either.right(rows) : Either.left(new DeleteOneResult("No record found: " + id)));
    }

    public CompletionStage<Either<String, Record>> findOneById(IEntityClass entityClass, Long id, Map<String, Object> context) {
        return done(store.findOne(entityClass, id).<Either<String, Record>>map(Either::right)
                .orElseGet(() -> Either.left("未查询到记录: " + entityClass.code() + " " + id)));
    }

    private DataCollection<Record> run(IEntityClass entityClass, ExpRel query) {
        return store.query(entityClass, null, QueryConditions.of(query),
                QueryConditions.sort(entityClass, query.getSort() == null ? null : query.getSort().getSorts()),
                query.getRange() == null ? null : query.getRange().getIndex(),
                query.getRange() == null ? null : query.getRange().getSize(),
                query.getProjects().stream().map(f -> f.getName()).collect(Collectors.toList()));
    }

    public CompletionStage<Either<ResultStatus, DataCollection<Record>>> query(IEntityClass entityClass, ExpRel query, Map<String, Object> context) {
        return done(Either.right(run(entityClass, query)));
    }

    public CompletionStage<Either<String, DataCollection<Record>>> query(IEntityClass entityClass, ExpRel query, Map<String, Object> context, Boolean legacy) {
        return done(Either.right(run(entityClass, query)));
    }

    public CompletionStage<Either<String, DataCollection<Record>>> query(ExpContext context, ExpRel query, Boolean legacy) {
        return query(context.getSchema().getEntityClass(), query, context.getContext(), legacy);
    }
}
