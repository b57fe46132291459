/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service.export.impl;

import akka.NotUsed;
import akka.stream.javadsl.Source;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.service.export.ClassifiedRecord;
import com.calnelor.ultraman.oqsengine.sdk.service.export.ExportSource;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

/** Reads the query's records page by page (pageSize records a page), on the executor. */
public class SequenceExportSource implements ExportSource {

    private final EntityFacade entityFacade;
    private final int pageSize;
    private final ContextService contextService;
    private final ExecutorService executor;

    public SequenceExportSource(EntityFacade entityFacade, int pageSize, ContextService contextService, ExecutorService executor) {
        this.entityFacade = entityFacade;
        this.pageSize = pageSize;
        this.contextService = contextService;
        this.executor = executor;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public int compareTo(ExportSource o) {
        return Integer.compare(getOrder(), o.getOrder());
    }

    private List<ClassifiedRecord> page(String classifier, IEntityClass entityClass, ExpRel query, int index,
                                        Map<String, Object> context) {
        ExpQuery paged = new ExpQuery().filters(query.getFilters().toArray(new com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode[0]))
                .project(query.getProjects()).sort(query.getSort()).setRange(new ExpRange(index, pageSize));
        return entityFacade.query(entityClass, paged, context, false).toCompletableFuture().join()
                .map(d -> d.getRows().stream().map(r -> new ClassifiedRecord(classifier, r)).collect(Collectors.toList()))
                .getOrElse(Collections.emptyList());
    }

    @Override
    public Source<ClassifiedRecord, NotUsed> source(String classifier, IEntityClass entityClass, ExpRel query,
                                                    Map<String, ExpRel> subQuery, Map<String, Object> context) {
        return Source.unfoldAsync(1, index -> java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            List<ClassifiedRecord> rows = page(classifier, entityClass, query, index, context);
            return rows.isEmpty() ? java.util.Optional.<akka.japi.Pair<Integer, List<ClassifiedRecord>>>empty()
                    : java.util.Optional.of(akka.japi.Pair.create(index + 1, rows));
        }, executor)).mapConcat(rows -> rows);
    }
}
